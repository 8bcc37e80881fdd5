/*
 * Edits one knowledge entry passed as a JSON string in the "kn_obj_str" extra, parsed with
 * fastjson into a KnowledgeInfo. After a non-empty check and a confirm dialog, it swaps the entry
 * in ReApp.knowledgeInfos and its title in ReApp.hotwords, persists each changed list through
 * DBHelper, posts RefreshKbLsv and closes.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

public class ReviseKB extends BaseActivity {
	private EditText kb_title_ed,kb_content_ed;
	private KnowledgeInfo kb_obj;

	public ReviseKB(){
		super("修改知识内容");
	}
	@Override
	protected int getLayoutId() {
		return R.layout.activity_revise_kb;
	}

	@Override
	protected void initChildView() {
		kb_obj = JSON.parseObject(getIntent().getStringExtra("kn_obj_str"), KnowledgeInfo.class);
		kb_title_ed = findViewById(R.id.kb_title_ed);
		kb_content_ed = findViewById(R.id.kb_content_ed);
		kb_title_ed.setText(kb_obj.getKnowledge_title());
		kb_content_ed.setText(kb_obj.getKnowledge_content());
		AddCustomToolBarItem(new Object[]{R.drawable.svg_check_1, (View.OnClickListener) view -> {
			String kb_title = kb_title_ed.getText().toString();
			String kb_content = kb_content_ed.getText().toString();
			// Text is not trimmed here, so a whitespace-only title or content passes this check.
			if(kb_title.isEmpty() || kb_content.isEmpty()){
				ReApp.showToast("请完善表单" , ToastType.Info);
				return;
			}
			GED = new GEDialog(4, true, "系统", "是否保存更改？");
			GED.setNagativeBt("取消", widget -> {
				GED.dismiss();
			});
			GED.setConfirmBt("确认", widget -> {
				GED.dismiss();
				// The original title is the lookup key: the first entry with an equal title is
				// removed and a new one is appended, so the edited entry moves to the end of the
				// list. The break stops after that removal, before index i shifts; if no title
				// matches, nothing changes and nothing is saved.
				for(int i = 0; i < ReApp.knowledgeInfos.size();i++){
					KnowledgeInfo currentObj = ReApp.knowledgeInfos.get(i);
					if(currentObj.getKnowledge_title().equals(kb_obj.getKnowledge_title())){
						ReApp.knowledgeInfos.remove(i);
						KnowledgeInfo newObj = new KnowledgeInfo();
						newObj.setKnowledge_title(kb_title);
						newObj.setKnowledge_content(kb_content);
						ReApp.knowledgeInfos.add(newObj);
						DBHelper.SetKnowledgeInfo();
						break;
					}
				}
				// Same first-match swap for the hot word list, which holds titles as plain
				// strings.
				for(int i2 = 0; i2 < ReApp.hotwords.size();i2++){
					if(ReApp.hotwords.get(i2).equals(kb_obj.getKnowledge_title())){
						ReApp.hotwords.remove(i2);
						ReApp.hotwords.add(kb_title);
						DBHelper.SetHotwords();
						break;
					}
				}
				ReApp.eventPost(new BaseEvent(EventBusType.RefreshKbLsv,null));
				ReApp.showToast("修改成功!" , ToastType.Info);
				finish();
			});
		}});
	}

	@Override
	protected void onEventBusArrived(Object obj) {
	}
}
