/*
 * Lists document templates stored in a BOS bucket, grouped into six fixed categories shown as
 * tabs, and lets the user search them by substring or by similarity. Each category list is fetched
 * on a background thread the first time it is needed and cached in categoryDataMap. It is also
 * merged by name into a pool that the fuzzy search scores. Searching sets isSearchMode and hides
 * the tabs, which blocks tab clicks and stops a late category load from replacing search results;
 * clearing the query restores the current category. Tapping a template opens its local copy, or
 * asks before downloading it into Constant.FILE_FOLDER and then opens it.
 */
package com.selvenex.crosscursor.Activity.Document;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.selvenex.crosscursor.ASR.ASRKtUtils;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.OnlineDocumentDatas.DocumentTemplateInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.ScreenHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DocumentTemplate extends BaseActivity {

    /**
     * The order here is the order of the tabs and of every search scan; "民事" is also the initial
     * currentCategory and the tab selected at start, so it must stay in this list.
     */
    private static final List<String> CATEGORIES = Arrays.asList("民事", "刑事", "行政", "非诉", "仲裁", "其他");

    private LinearLayout categoryLay;
    private EditText searchEd;
    private Button searchBt, fuzzySearchBt;

    /**
     * Last tab chosen; it stays set during search because selectCategory returns early then, and
     * exitSearchMode shows its cached list again.
     */
    private String currentCategory = "民事";
    private boolean isSearchMode = false;

    /**
     * Written from worker threads and read on the UI thread. A missing key means the category was
     * never fetched successfully, so a failed fetch is retried on the next request; an empty list
     * counts as loaded.
     */
    private final Map<String, List<DocumentTemplateInfo>> categoryDataMap = new ConcurrentHashMap<>();

    /**
     * Pool scored by the fuzzy search; it and allTemplateNames are only touched while holding this
     * list's lock.
     */
    private final List<DocumentTemplateInfo> allTemplatesForFuzzy = new ArrayList<>();
    /**
     * Dedupes the pool by name, so a file name present in two categories appears once in fuzzy
     * results, taken from whichever category loaded first.
     */
    private final Set<String> allTemplateNames = new HashSet<>();

    /**
     * Embeddings keyed by template name, filled lazily during fuzzy searches and kept for the life
     * of the activity.
     */
    private final Map<String, float[]> embeddingCache = new ConcurrentHashMap<>();

    public DocumentTemplate() {
        super("文书模板");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_document_template;
    }

    @Override
    protected void initChildView() {
        categoryLay = (LinearLayout) findViewById(R.id.category_lay);
        searchEd = (EditText) findViewById(R.id.search_ed);
        searchBt = (Button) findViewById(R.id.search_bt);
        fuzzySearchBt = (Button) findViewById(R.id.fuzzy_search_bt);
        xrlsv = (RecyclerView) findViewById(R.id.template_listview);

        // Cleared before the adapter wraps it, so the list starts empty until the first category
        // load arrives.
        Datas.clear();
        xradapter = new GERecycleListAdapter(Datas, "ContractTemplate");
        // The position indexes Datas as currently shown, which may be a category list or search
        // results.
        xradapter.setOnItemClickListener((view, i) -> onTemplateItemClick(i));
        xrlsv.setLayoutManager(new LinearLayoutManager(this));
        xrlsv.setAdapter(xradapter);

        // Must follow adapter setup: it ends by selecting 民事, and a cache hit there calls showData
        // at once.
        createCategoryTabs();

        searchBt.setOnClickListener(view -> {
            String keyword = searchEd.getText().toString().trim();
            if (keyword.isEmpty()) {
                ReApp.showToast("请输入关键词", ToastType.Info);
                return;
            }
            // The flag is set before the worker starts, so a category load finishing afterwards
            // caches its data without overwriting the search results.
            enterSearchMode();
            searchTemplate(keyword);
        });

        fuzzySearchBt.setOnClickListener(view -> {
            String keyword = searchEd.getText().toString().trim();
            if (keyword.isEmpty()) {
                ReApp.showToast("请输入关键词", ToastType.Info);
                return;
            }
            enterSearchMode();
            fuzzySearchTemplate(keyword);
        });

        // Tapping the end drawable clears the query and returns to category view
        searchEd.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of the compound drawables is the right-hand one. A touch counts as a tap
                // on it when x is at least width − paddingEnd − drawable width. For example, 600 −
                // 20 − 48 gives a threshold of 532. Returning true consumes that up event.
                Drawable drawable = searchEd.getCompoundDrawables()[2];
                if (drawable != null && event.getX() >= searchEd.getWidth() - searchEd.getPaddingEnd() - drawable.getBounds().width()) {
                    searchEd.setText("");
                    exitSearchMode();
                    return true;
                }
            }
            return false;
        });
    }

    private void createCategoryTabs() {
        // Cleared first so a repeated call does not stack duplicate tabs.
        categoryLay.removeAllViews();
        for (String category : CATEGORIES) {
            TextView tab = new TextView(this);
            tab.setText(category);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, ScreenHelper.dp2px(18), 0, ScreenHelper.dp2px(18));
            tab.setTextSize(14);
            // Each listener captures its own category string from the loop.
            tab.setOnClickListener(view -> selectCategory(category));
            categoryLay.addView(tab);
        }
        selectCategory("民事");
    }

    private void selectCategory(String category) {
        // Tab clicks are ignored while searching, even though the tabs are also hidden.
        if (isSearchMode) return;
        currentCategory = category;
        for (int i = 0; i < categoryLay.getChildCount(); i++) {
            View child = categoryLay.getChildAt(i);
            if (child instanceof TextView) {
                TextView tab = (TextView) child;
                // The selected tab is found by comparing its text, so each tab label must equal
                // its category key.
                updateTabStyle(tab, tab.getText().toString().equals(category));
            }
        }
        loadCategoryData(category);
    }

    private void updateTabStyle(TextView tab, boolean isSelected) {
        if (isSelected) {
            tab.setBackgroundColor(Color.WHITE);
            tab.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tab.setTextSize(15);
        } else {
            tab.setBackgroundColor(Color.parseColor("#F5F5F5"));
            tab.setTextColor(Color.parseColor("#666666"));
            tab.setTextSize(14);
        }
    }

    private void loadCategoryData(String category) {
        // A cache hit shows the list immediately, with no spinner and no thread.
        if (categoryDataMap.containsKey(category)) {
            showData(categoryDataMap.get(category));
            return;
        }
        pro_bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                List<DocumentTemplateInfo> data = fetchTemplatesFromBos(category);
                // Cached before the UI update so searches and later tab clicks reuse it.
                categoryDataMap.put(category, data);
                addToFuzzyCache(data);
                runOnUiThread(() -> {
                    pro_bar.setVisibility(View.GONE);
                    // If a search started while this load ran, the data stays cached but is not
                    // shown.
                    if (!isSearchMode) showData(data);
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("加载失败", ToastType.Err);
                });
            }
        }).start();
    }

    private List<DocumentTemplateInfo> fetchTemplatesFromBos(String category) {
        List<DocumentTemplateInfo> list = new ArrayList<>();
        // Makes a network call, so it is only called from worker threads. It lists objects in this
        // bucket under documentTemplate/<category>/.
        ListObjectsRequest request = new ListObjectsRequest("tcia");
        request.setPrefix("documentTemplate/" + category + "/");
        ListObjectsResponse response = ReApp.Bosclient.listObjects(request);

        for (BosObjectSummary obj : response.getContents()) {
            String fullPath = obj.getKey();
            String fileName;
            // The name is everything after the first "<category>/", so keys in subfolders keep
            // their subpath: "documentTemplate/民事/合同/a.docx" gives "合同/a.docx". The else branch
            // falls back to the last path segment.
            if (fullPath.contains(category + "/")) {
                int idx = fullPath.indexOf(category + "/") + (category + "/").length();
                fileName = fullPath.substring(idx);
            } else {
                int lastSlash = fullPath.lastIndexOf('/');
                fileName = lastSlash >= 0 ? fullPath.substring(lastSlash + 1) : fullPath;
            }
            // Skip the folder placeholder object itself
            if (fileName.isEmpty()) continue;
            DocumentTemplateInfo info = new DocumentTemplateInfo();
            info.setName(fileName);
            // The stored key prefixes Constant.BosBasePath to the object key; onTemplateItemClick
            // later passes it to FileHelper.downloadFile.
            info.setKey(Constant.BosBasePath + fullPath);
            list.add(info);
        }
        return list;
    }

    private void addToFuzzyCache(List<DocumentTemplateInfo> list) {
        // Called from several worker threads, so the check-then-add runs under the same lock that
        // the fuzzy search uses to copy the pool.
        synchronized (allTemplatesForFuzzy) {
            for (DocumentTemplateInfo info : list) {
                if (!allTemplateNames.contains(info.getName())) {
                    allTemplateNames.add(info.getName());
                    allTemplatesForFuzzy.add(info);
                }
            }
        }
    }

    /**
     * Plain case-sensitive substring match over every category, in CATEGORIES order and then
     * listing order. A name is not deduped across categories here, unlike the fuzzy pool.
     */
    private void searchTemplate(String keyword) {
        pro_bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                List<DocumentTemplateInfo> results = new ArrayList<>();
                for (String category : CATEGORIES) {
                    List<DocumentTemplateInfo> data;
                    if (categoryDataMap.containsKey(category)) {
                        data = categoryDataMap.get(category);
                    } else {
                        // Categories not yet loaded are fetched and cached exactly as a tab load
                        // would, so later tab clicks are instant.
                        data = fetchTemplatesFromBos(category);
                        categoryDataMap.put(category, data);
                        addToFuzzyCache(data);
                    }
                    for (DocumentTemplateInfo info : data) {
                        if (info.getName().contains(keyword)) results.add(info);
                    }
                }
                runOnUiThread(() -> {
                    pro_bar.setVisibility(View.GONE);
                    showData(results);
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("搜索失败", ToastType.Err);
                });
            }
        }).start();
    }

    private void fuzzySearchTemplate(String keyword) {
        pro_bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // Every category is loaded first so the pool covers all templates before scoring.
                for (String category : CATEGORIES) {
                    if (!categoryDataMap.containsKey(category)) {
                        List<DocumentTemplateInfo> data = fetchTemplatesFromBos(category);
                        categoryDataMap.put(category, data);
                        addToFuzzyCache(data);
                    }
                }

                float[] queryEmb = null;
                try {
                    // If encoding fails, queryEmb stays null and the bigram fallback below is
                    // used.
                    queryEmb = ASRKtUtils.encodeSync(keyword);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List<Map.Entry<DocumentTemplateInfo, Float>> scored = new ArrayList<>();
                List<DocumentTemplateInfo> pool;
                synchronized (allTemplatesForFuzzy) {
                    // Copied under the lock so scoring runs without holding it while other threads
                    // add to the pool.
                    pool = new ArrayList<>(allTemplatesForFuzzy);
                }

                // Use embedding similarity when available, otherwise fall back to bigram Jaccard
                if (queryEmb != null && queryEmb.length > 0) {
                    for (DocumentTemplateInfo info : pool) {
                        float[] nameEmb = embeddingCache.get(info.getName());
                        if (nameEmb == null) {
                            try {
                                nameEmb = ASRKtUtils.encodeSync(info.getName());
                                embeddingCache.put(info.getName(), nameEmb);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A template whose name cannot be encoded is left out of the
                                // results.
                                continue;
                            }
                        }
                        // The embedding path keeps every template, even with a zero or negative
                        // score, while the bigram path keeps only scores above zero.
                        float score = cosineDistance(queryEmb, nameEmb);
                        scored.add(new AbstractMap.SimpleEntry<>(info, score));
                    }
                } else {
                    for (DocumentTemplateInfo info : pool) {
                        float score = bigramJaccardSimilarity(keyword, info.getName());
                        if (score > 0) {
                            scored.add(new AbstractMap.SimpleEntry<>(info, score));
                        }
                    }
                }

                // Sorts by score, highest first, then keeps at most the first 20.
                scored.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
                int topK = Math.min(20, scored.size());
                List<DocumentTemplateInfo> topResults = new ArrayList<>();
                for (int i = 0; i < topK; i++) {
                    topResults.add(scored.get(i).getKey());
                }

                runOnUiThread(() -> {
                    pro_bar.setVisibility(View.GONE);
                    showData(topResults);
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("模糊搜索失败", ToastType.Err);
                });
            }
        }).start();
    }

    /**
     * Returns the cosine of the angle between the vectors, dot / (|a|·|b|), in −1..1. It returns 0
     * for null, empty or different-length inputs and for a zero vector. Example: a=(1,0), b=(1,1)
     * gives 1/(1·√2) ≈ 0.707.
     */
    private float cosineDistance(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length || a.length == 0) return 0;
        float dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        float denom = (float) Math.sqrt(normA) * (float) Math.sqrt(normB);
        return denom == 0 ? 0 : dot / denom;
    }

    private float bigramJaccardSimilarity(String a, String b) {
        a = a.toLowerCase();
        b = b.toLowerCase();
        // A string shorter than two characters has no bigrams, so containment decides instead: "合"
        // against "合同" gives 1.0.
        if (a.length() < 2 || b.length() < 2) return a.contains(b) || b.contains(a) ? 1.0f : 0.0f;

        Set<String> bigramsA = new HashSet<>();
        Set<String> bigramsB = new HashSet<>();
        // Example: "合同书" gives {合同, 同书} and "合同" gives {合同}; the intersection has 1 and the union
        // 2, so the score is 0.5. The union is never empty here because both strings have length ≥
        // 2.
        for (int i = 0; i < a.length() - 1; i++) bigramsA.add(a.substring(i, i + 2));
        for (int i = 0; i < b.length() - 1; i++) bigramsB.add(b.substring(i, i + 2));

        Set<String> intersection = new HashSet<>(bigramsA);
        intersection.retainAll(bigramsB);
        Set<String> union = new HashSet<>(bigramsA);
        union.addAll(bigramsB);
        return (float) intersection.size() / union.size();
    }

    private void enterSearchMode() {
        isSearchMode = true;
        categoryLay.setVisibility(View.GONE);
    }

    /**
     * Shows the current category's cached list, or an empty list if it has not loaded yet.
     */
    private void exitSearchMode() {
        isSearchMode = false;
        categoryLay.setVisibility(View.VISIBLE);
        List<DocumentTemplateInfo> data = categoryDataMap.get(currentCategory);
        showData(data == null ? new ArrayList<>() : data);
    }

    /**
     * Replaces the adapter's backing list in place, so it must run on the UI thread.
     */
    private void showData(List<DocumentTemplateInfo> data) {
        Datas.clear();
        Datas.addAll(data);
        xradapter.notifyDataSetChanged();
        VorGEmptyTv();
    }

    private void onTemplateItemClick(int position) {
        // Guards against a position that no longer exists after the list was replaced.
        if (position < 0 || position >= Datas.size()) return;
        DocumentTemplateInfo info = (DocumentTemplateInfo) Datas.get(position);
        // The local path uses only the name, so same-named templates from different categories
        // share one local file. A name with a subpath lands in a subfolder.
        File localFile = new File(Constant.FILE_FOLDER + "/" + info.getName());

        // An existing local file is opened directly, with no prompt and no download.
        if (localFile.exists()) {
            Encapsulation.openWpsDocument(this, localFile.getPath());
            return;
        }

        GED = new GEDialog(4, true, "系统", "是否缓存该文件？");
        GED.setNagativeBt("取消", view -> GED.dismiss());
        GED.setConfirmBt("确认", view -> {
            GED.dismiss();
            // The download only proceeds when checkImgFlowQuota returns true; otherwise the dialog
            // just closes.
            if (!DBHelper.checkImgFlowQuota()) return;
            pro_bar.setVisibility(View.VISIBLE);
            FileHelper.downloadFile(info.getKey(), (curr, total, finish) -> {
                if (finish) {
                    // Usage grows by total divided by 1024, truncated: 5000 gives 4.
                    ReApp.current_launch_img_flow_consume += (int) (total / 1024L);
                    DBHelper.SetResourceConsume();
                    pro_bar.setVisibility(View.GONE);
                    Encapsulation.openWpsDocument(this, localFile.getPath());
                    // Redraws the tapped row after the download finishes.
                    xradapter.notifyItemChanged(position);
                }
            }, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        pro_bar.setVisibility(View.GONE);
                        ReApp.showToast("下载失败", ToastType.Err);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is written over any existing local file. A failed status, a missing
                    // body or a failed read or write deletes the local file and shows 下载失败.
                    try {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        InputStream is = Objects.requireNonNull(response.body()).byteStream();
                        File parent = localFile.getParentFile();
                        // Creates missing folders, which a name with a subpath needs.
                        if (!parent.exists()) parent.mkdirs();
                        if (!localFile.exists()) localFile.createNewFile();
                        // Try-with-resources closes both the stream and the file even if copying
                        // throws.
                        try (InputStream in = is; FileOutputStream fos = new FileOutputStream(localFile)) {
                            byte[] buffer = new byte[2048];
                            int len;
                            while ((len = in.read(buffer)) != -1) fos.write(buffer, 0, len);
                            fos.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        localFile.delete();
                        runOnUiThread(() -> {
                            pro_bar.setVisibility(View.GONE);
                            ReApp.showToast("下载失败", ToastType.Err);
                        });
                    } finally {
                        // The response is always closed, whether the copy succeeded or failed.
                        response.close();
                    }
                }
            });
        });
    }

    /**
     * No event bus events are handled by this activity.
     */
    @Override
    protected void onEventBusArrived(Object o) {

    }
}
