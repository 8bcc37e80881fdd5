/*
 * Shows a searchable list of telephone area codes from a static table keyed by province, where
 * each value packs "city|code" entries separated by commas. Every edit of the search box and every
 * tap on a province pill calls Render. Render clears the shared rows list, refills it in one of
 * three modes (empty query, 3–4 digit code, or place-name text) and tells the adapter to redraw.
 * The selected pill index narrows only the empty-query listing, and tapping a result copies its
 * code to the clipboard.
 */
package com.selvenex.crosscursor.Activity.Function.Query;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneAreaCodeActivity extends BaseActivity
{
    // ════════════ 数据库 ════════════

	private static final Map<String, String> DATABASE;
	static
	{
		// LinkedHashMap keeps insertion order, so the key order is stable. The pill index,
		// selectedProvince and the index lookups in the click handler and Render all depend on
		// that position. Each entry must be exactly "name|code"; any entry that splits into a
		// different number of parts is skipped everywhere.
		DATABASE=new LinkedHashMap<String, String>()
		{{
			put("北京市", "北京|010");
			put("天津市", "天津|022");
			put("河北省",
			"邯郸|0310,石家庄|0311,保定|0312,张家口|0313,承德|0314,唐山|0315,廊坊|0316,沧州|0317,衡水|0318,邢台|0319,秦皇岛|0335");
			put("山西省",
			"朔州|0349,忻州|0350,太原|0351,大同|0352,阳泉|0353,晋中|0354,长治|0355,晋城|0356,临汾|0357,吕梁|0358,运城|0359");
			put("内蒙古自治区",
			"呼伦贝尔|0470,呼和浩特|0471,包头|0472,乌海|0473,乌兰察布|0474,通辽|0475,赤峰|0476,鄂尔多斯|0477,巴彦淖尔|0478,锡林郭勒盟|0479,兴安盟|0482,阿拉善盟|0483");
			put("辽宁省",
			"沈阳|024,铁岭|0410,大连|0411,鞍山|0412,抚顺|0413,本溪|0414,丹东|0415,锦州|0416,营口|0417,阜新|0418,辽阳|0419,朝阳|0421,盘锦|0427,葫芦岛|0429");
			put("吉林省",
			"长春|0431,吉林|0432,延边|0433,四平|0434,通化|0435,白城|0436,辽源|0437,松原|0438,白山|0439,珲春|0440,梅河口|0448");
			put("黑龙江省",
			"哈尔滨|0451,齐齐哈尔|0452,牡丹江|0453,佳木斯|0454,绥化|0455,黑河|0456,大兴安岭|0457,伊春|0458,大庆|0459,七台河|0464,鸡西|0467,鹤岗|0468,双鸭山|0469");
			put("上海市", "上海|021");
			put("江苏省",
			"南京|025,无锡|0510,镇江|0511,苏州|0512,南通|0513,扬州|0514,盐城|0515,徐州|0516,淮安|0517,连云港|0518,常州|0519,泰州|0523,宿迁|0527");
			put("浙江省",
			"衢州|0570,杭州|0571,湖州|0572,嘉兴|0573,宁波|0574,绍兴|0575,台州|0576,温州|0577,丽水|0578,金华|0579,舟山|0580");
			put("安徽省",
			"滁州|0550,合肥|0551,蚌埠|0552,芜湖|0553,淮南|0554,马鞍山|0555,安庆|0556,宿州|0557,阜阳|0558,黄山|0559,淮北|0561,铜陵|0562,宣城|0563,六安|0564,巢湖|0565,池州|0566");
			put("福建省",
			"福州|0591,厦门|0592,宁德|0593,莆田|0594,泉州|0595,漳州|0596,龙岩|0597,三明|0598,南平|0599");
			put("江西省",
			"新余|0790,南昌|0791,九江|0792,上饶|0793,抚州|0794,宜春|0795,吉安|0796,赣州|0797,景德镇|0798,萍乡|0799,鹰潭|0701");
			put("山东省",
			"菏泽|0530,济南|0531,青岛|0532,淄博|0533,德州|0534,烟台|0535,潍坊|0536,济宁|0537,泰安|0538,临沂|0539,滨州|0543,东营|0546,威海|0631,枣庄|0632,日照|0633,莱芜|0634,聊城|0635");
			put("河南省",
			"商丘|0370,郑州|0371,安阳|0372,新乡|0373,许昌|0374,平顶山|0375,信阳|0376,南阳|0377,开封|0378,洛阳|0379,焦作|0391,鹤壁|0392,濮阳|0393,周口|0394,漯河|0395,驻马店|0396,三门峡|0398");
			put("湖北省",
			"武汉|027,襄阳|0710,鄂州|0711,孝感|0712,黄冈|0713,黄石|0714,咸宁|0715,荆州|0716,宜昌|0717,恩施|0718,十堰|0719,随州|0722,荆门|0724,仙桃/天门/潜江|0728");
			put("湖南省",
			"岳阳|0730,长沙|0731,湘潭|0732,株洲|0733,衡阳|0734,郴州|0735,常德|0736,益阳|0737,娄底|0738,邵阳|0739,湘西|0743,张家界|0744,怀化|0745,永州|0746");
			put("广东省",
			"广州|020,汕尾|0660,阳江|0662,揭阳|0663,茂名|0668,江门|0750,韶关|0751,惠州|0752,梅州|0753,汕头|0754,深圳|0755,珠海|0756,佛山|0757,肇庆|0758,湛江|0759,中山|0760,河源|0762,清远|0763,云浮|0766,潮州|0768,东莞|0769");
			put("广西壮族自治区",
			"防城港|0770,南宁|0771,柳州|0772,桂林|0773,梧州|0774,贵港|0775,百色|0776,钦州|0777,河池|0778,北海|0779");
			put("海南省", "全省（海口/三亚/儋州等）|0898");
			put("重庆市", "重庆|023");
			put("四川省",
			"成都|028,攀枝花|0812,自贡|0813,绵阳|0816,南充|0817,达州|0818,遂宁|0825,广安|0826,巴中|0827,泸州|0830,宜宾|0831,内江|0832,乐山|0833,凉山|0834,雅安|0835,甘孜|0836,阿坝|0837,德阳|0838,广元|0839");
			put("贵州省",
			"贵阳|0851,遵义|0852,安顺|0853,黔南|0854,黔东南|0855,铜仁|0856,毕节|0857,六盘水|0858,黔西南|0859");
			put("云南省",
			"西双版纳|0691,德宏|0692,昭通|0870,昆明|0871,大理|0872,红河|0873,曲靖|0874,保山|0875,文山|0876,玉溪|0877,楚雄|0878,普洱|0879,临沧|0883,怒江|0886,迪庆|0887,丽江|0888");
			put("西藏自治区",
			"拉萨|0891,日喀则|0892,山南|0893,林芝|0894,昌都|0895,那曲|0896,阿里|0897");
			put("陕西省",
			"西安|029,咸阳|0910,延安|0911,榆林|0912,渭南|0913,商洛|0914,安康|0915,汉中|0916,宝鸡|0917,铜川|0919");
			put("甘肃省",
			"临夏|0930,兰州|0931,定西|0932,平凉|0933,庆阳|0934,武威/金昌|0935,张掖|0936,酒泉/嘉峪关|0937,天水|0938,陇南|0939,甘南|0941,白银|0943");
			put("青海省",
			"海北|0970,西宁|0971,海东|0972,黄南|0973,海南|0974,果洛|0975,玉树|0976,海西|0977,格尔木|0979");
			put("宁夏回族自治区",
			"银川|0951,石嘴山|0952,吴忠|0953,固原|0954,中卫|0955");
			put("新疆维吾尔自治区",
			"塔城|0901,哈密|0902,和田|0903,阿勒泰|0906,克州|0908,博州|0909,克拉玛依|0990,乌鲁木齐|0991,伊犁（奎屯）|0992,石河子|0993,昌吉|0994,吐鲁番|0995,巴州|0996,阿克苏|0997,喀什|0998,伊犁（伊宁）|0999");
			put("台湾省", "台湾全省|886");
			put("香港特别行政区", "香港|852");
			put("澳门特别行政区", "澳门|853");
		}};
	}

	/**
	 * The adapter reads rows directly, so rows must be fully refilled before notifyDataSetChanged
	 * is called.
	 */
	private final RowAdapter adapter=new RowAdapter();

	// ════════════ 数据模型 ════════════

	private static class Row
	{
		String province, city, code;
	}

    /**
     * Render is the only writer of this list. The adapter and the item-click handler read it by
     * position, which lines up because the adapter's count is rows.size().
     */
    private final List<Row> rows=new ArrayList<>();
    private ListView listView;

	// 省份筛选
    private HorizontalScrollView pillsScroll;
    private LinearLayout provincePills;
    private final List<TextView> pillBtns=new ArrayList<>();
	/**
	 * This is an index into DATABASE key order, matching the pill's position in pillBtns.
	 */
	private int selectedProvince=-1;   // -1 表示"全部"

	// 输入区
	private EditText searchInput;
	private TextView statusTv;

	public PhoneAreaCodeActivity()
    {
        super("电话区号查询");
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_phone_area_code;
    }

    @Override
    protected void initChildView()
    {
        searchInput=findViewById(R.id.pac_search_input);
        statusTv=findViewById(R.id.pac_status_tv);
        listView=findViewById(R.id.pac_result_lv);
        provincePills=findViewById(R.id.pac_province_pills);
        // The cast relies on the layout placing the pill container directly inside a
        // HorizontalScrollView; any other parent throws ClassCastException here.
        pillsScroll=(HorizontalScrollView)provincePills.getParent();

        listView.setAdapter(adapter);

        // 清空按钮
        findViewById(R.id.pac_clear_btn).setOnClickListener(v->searchInput.setText(""));

        // 输入监听
        searchInput.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
				@Override
				public void onTextChanged(CharSequence s,int start,int before,int count) {}
				@Override
				public void afterTextChanged(Editable s) { Render(s.toString().trim()); }
			});

		// 结果点击 → 复制
		listView.setOnItemClickListener((p,v,pos,id)->{
				Row row=rows.get(pos);
				// A failure in getting the service or setting the clip is caught, so the user sees
				// an error toast instead of a crash.
				try
				{
					ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText("area_code",row.code));
					ReApp.showToast("已复制区号："+row.code, ToastType.Suc);
				}
				catch (Exception e)
				{
					ReApp.showToast("复制失败", ToastType.Err);
				}
			});

		// 构建省份 pills
		BuildProvincePills();

		// The pills are built first, so RefreshPillStyles has views to style. The empty query with
		// no selected province then lists every province's cities.
		Render("");
	}

	// ────────────── 构建省份胶囊 ──────────────

	private void BuildProvincePills()
	{
		// Clearing both keeps pillBtns in the same order as the container's children, one per key,
		// which RefreshPillStyles relies on.
		provincePills.removeAllViews();
		pillBtns.clear();

		float dp=getResources().getDisplayMetrics().density;
		int h=(int)(30 * dp);
		LinearLayout.LayoutParams pillLp=new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,h);
		pillLp.setMargins((int)(3 * dp),0,(int)(3 * dp),0);

		List<String> provinces=new ArrayList<>(DATABASE.keySet());
		for (final String prov:provinces)
		{
			TextView btn=new TextView(this);
			// Longer suffixes are removed first, so "广西壮族自治区" becomes "广西" rather than keeping
			// "壮族". "北京市" loses "市" and becomes "北京".
			String display=prov
				.replace("壮族自治区","")
				.replace("回族自治区","")
				.replace("维吾尔自治区","")
				.replace("自治区","")
				.replace("特别行政区","")
				.replace("省","")
				.replace("市","");
			btn.setText(display);
			btn.setGravity(Gravity.CENTER);
			btn.setPadding((int)(12 * dp),0,(int)(12 * dp),0);
			btn.setTextSize(12);
			btn.setClickable(true);
			btn.setOnClickListener(v->{
					// The key list is rebuilt on each click to find this pill's position.
					int idx=new ArrayList<>(DATABASE.keySet()).indexOf(prov);
					// Tapping the already selected pill sets the index back to -1, which shows all
					// provinces.
					selectedProvince=(selectedProvince == idx) ?-1:idx;
					RefreshPillStyles();
					Render(searchInput.getText().toString().trim());
					// 滚动到可见
					if (selectedProvince >= 0)
					{
						// The offset is estimated at 64dp per pill, not measured widths. For
						// example, idx 5 at density 2 scrolls to 640px.
						int x=(int)(idx * 64 * dp);
						pillsScroll.smoothScrollTo(x,0);
					}
			});

			provincePills.addView(btn,pillLp);
			pillBtns.add(btn);
		}
		RefreshPillStyles();
	}

	/**
	 * The counter i walks the keys only to pair each with pillBtns.get(i), so it needs one pill
	 * per key in key order.
	 */
	private void RefreshPillStyles()
	{
		int i=0;
		for (String p:DATABASE.keySet())
		{
			TextView btn=pillBtns.get(i);
			boolean sel=(i == selectedProvince);
			btn.setBackgroundResource(sel ? R.drawable.bg_rd_tab_active:R.drawable.bg_rd_pill_normal);
			btn.setTextColor(sel ?0xFFFFFFFF:0xFF475569);
			i++;
		}
	}

	// ────────────── 渲染列表 ──────────────

	private void Render(String q)
	{
		rows.clear();

		// The selected province is used only in this branch; code and name searches cover all
		// provinces.
		if (q.isEmpty())
		{
			// 无输入：显示全部（或选中省份全部城市）
			if (selectedProvince >= 0)
			{
				String prov=new ArrayList<>(DATABASE.keySet()).get(selectedProvince);
				AddProvinceRows(prov);
				// For example, selecting "河北省" yields its 11 entries and a count of 11 in the
				// status text.
				statusTv.setText(String.format("%s · 共 %d 个城市区号",prov,rows.size()));
			}
			else
			{
				for (String prov:DATABASE.keySet()) AddProvinceRows(prov);
				statusTv.setText("输入区号反查地名，或选择省份查看全部城市区号");
			}
		}
		else if (q.matches("\\d{3,4}"))
		{
			// 区号反查
			boolean found=false;
			// The query matched the whole pattern of three or four digits, such as "010" or
			// "0755". Every entry whose code equals it exactly is collected, across all provinces.
			for (String prov:DATABASE.keySet())
			{
				for (String entry:DATABASE.get(prov).split(","))
				{
					String[] p=entry.split("\\|");
					// A two-part check skips malformed entries before comparing the code.
					if (p.length == 2 && p[1].equals(q))
					{
						Row row=new Row();
						row.province=prov;
						row.city=p[0];
						row.code=p[1];
						rows.add(row);
						found=true;
					}
				}
			}
			statusTv.setText(found
				?String.format("区号 “%s” 查询到 %d 个结果",q,rows.size())
					:String.format("未找到区号 “%s” 对应的城市",q));
		}
		else
		{
			// 地名查询
			String qLow=q.toLowerCase();
			// If the query appears in the province name, every city of that province is added.
			// Otherwise only cities whose name contains the query are added. For example, "江" adds
			// all of 江苏省 and 江西省, plus cities such as 九江 from other provinces.
			for (String prov:DATABASE.keySet())
			{
				// Lowercasing affects only Latin letters; the city check below is case-sensitive.
				boolean pm=prov.contains(q) || prov.toLowerCase().contains(qLow);
				for (String entry:DATABASE.get(prov).split(","))
				{
					String[] p=entry.split("\\|");
					if (p.length == 2)
					{
						if (pm || p[0].contains(q))
						{
							Row row=new Row();
							row.province=prov;
							row.city=p[0];
							row.code=p[1];
							rows.add(row);
						}
					}
				}
			}
			statusTv.setText(rows.isEmpty()
				?String.format("未找到与 “%s” 匹配的结果",q)
					:String.format("共找到 %d 条结果",rows.size()));
		}

		// The notify comes last, after rows and the status text are both set, so the list redraws
		// from the finished data.
		adapter.notifyDataSetChanged();
	}

	private void AddProvinceRows(String prov)
	{
		// get never returns null here, because every caller passes a name taken from DATABASE's
		// own keys.
		for (String entry:DATABASE.get(prov).split(","))
		{
			String[] p=entry.split("\\|");
			if (p.length == 2)
			{
				Row row=new Row();row.province = prov;row.city = p[0];row.code = p[1];
				rows.add(row);
			}
		}
	}

	/**
	 * This screen does not react to any bus event.
	 */
	@Override
	protected void onEventBusArrived(Object o) {}

	// ════════════ 列表适配器 ════════════

	private class RowAdapter extends BaseAdapter
	{
		@Override public int getCount(){ return rows.size(); }
		@Override public Object getItem(int i){ return rows.get(i); }
		/**
		 * The id is just the position, since rows carry no stable key.
		 */
		@Override public long getItemId(int i){ return i; }

		@Override
		public View getView(int pos,View convertView,ViewGroup parent)
		{
			// A view is inflated only when none is offered for reuse. Both texts are set on every
			// call, so a reused view never shows another row's data.
			if (convertView == null)
				convertView=LayoutInflater.from(PhoneAreaCodeActivity.this)
					.inflate(R.layout.list_item_phone_code,parent,false);

			Row row=rows.get(pos);
			((TextView)convertView.findViewById(R.id.pac_row_main))
				.setText(row.province + " · " + row.city);
			((TextView)convertView.findViewById(R.id.pac_row_code))
				.setText(row.code);
			return convertView;
		}
	}
}
