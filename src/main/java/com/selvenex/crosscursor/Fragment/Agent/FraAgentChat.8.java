package com.selvenex.crosscursor.Fragment.Agent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.R;
import io.noties.markwon.Markwon;
import java.util.ArrayList;
import java.util.List;

public class FraAgentChat extends BaseFragment {
    private Markwon markwon;

    /** 一个导出块：可绘制 + 高度 */
    private abstract class ExpBlock {
        int height;

        /**
         * Each block draws with its top edge at y. Its height is the vertical space it reserves.
         */
        abstract void draw(Canvas canvas, int y);
    }

    /** 头部(含 logo) */
    private class ExpHeaderBlock extends ExpBlock {
        private final Context ctx;
        private final String title, meta;

        ExpHeaderBlock(Context ctx, String title, String meta) {
            this.ctx = ctx;
            this.title = title;
            this.meta = meta;
            // The fixed height of 104 leaves room below the rule at y+88, which is 4 thick.
            this.height = 104;
        }

        void draw(Canvas canvas, int y) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // logo：优先用图标资源，失败画蓝色圆角方块 + 白"律"
            Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_logo);
            RectF logoR = new RectF(56, y, 56 + 60, y + 60);
            if (logo != null) {
                canvas.drawBitmap(logo, null, logoR, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                p.setColor(0xFF2563EB);
                canvas.drawRoundRect(logoR, 14, 14, p);
                p.setColor(0xFFFFFFFF);
                p.setTextSize(32);
                p.setFakeBoldText(true);
                p.setTextAlign(Paint.Align.CENTER);
                // The fallback text is centred at x=86, the middle of the 60-wide logo that starts
                // at 56.
                canvas.drawText("律", 86, textCenterBaseline(p, y + 30), p);
            }

            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setTextAlign(Paint.Align.LEFT);
            t.setColor(0xFF0F172A);
            t.setTextSize(40);
            t.setFakeBoldText(true);
            canvas.drawText(title, 134, y + 28, t);

            t.setColor(0xFF64748B);
            t.setTextSize(26);
            t.setFakeBoldText(false);
            canvas.drawText(meta, 134, y + 64, t);

            Paint line = new Paint();
            line.setColor(0xFF2563EB);
            line.setStrokeWidth(4);
            canvas.drawLine(56, y + 88, 1024, y + 88, line);
        }
    }

    /** 用户/AI 气泡消息 */
    private class ExpMsgBlock extends ExpBlock {
        private static final int PADX = 28, PADY = 22, GAP = 18, AV = 56, AI_PART_GAP = 18;
        private final boolean isUser;
        private final StaticLayout sl;   // 用户消息的单一布局
        // AI 消息：拆成 [StaticLayout(文字段) | ExpTable(表格段)] 顺序排列
        private final List<Object> aiParts;
        private final int bubbleW, bubbleH;

        ExpMsgBlock(Context ctx, boolean isUser, String md) {
            this.isUser = isUser;
            int innerW, innerH;
            if (isUser) {
                TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                tp.setTextSize(30); tp.setColor(0xFFFFFFFF);
                // 取每行真实宽度的最大值作为布局宽度（上限 838）
                float maxLine = 0;
                for (String ln : md.split("\n")) {
                    maxLine = Math.max(maxLine, tp.measureText(ln));
                }
                // The layout width is the widest measured line, capped at 838 and kept at least 1.
                // For example, lines measuring 412.3 and 900 give ceil(min(900, 838)) = 838. An
                // empty message measures 0 and gets width 1.
                int w = Math.max(1, (int) Math.ceil(Math.min(maxLine, 838)));
                sl = StaticLayout.Builder.obtain(md, 0, md.length(), tp, w)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(8, 1f).setIncludePad(true).build();
                aiParts = null;
                innerW = w; innerH = sl.getHeight();
            } else {
                aiParts = new ArrayList<>();
                int total = 0;
                for (Object part : splitMarkdownTables(md)) {
                    if (part instanceof String[][]) {
                        // The gap is only added between parts, never before the first one.
                        if (aiParts.size() > 0) total += AI_PART_GAP;
                        ExpTable t = new ExpTable((String[][]) part, 838);
                        aiParts.add(t);
                        total += t.height;
                    } else {
                        String ss = ((String) part).trim();
                        // Whitespace-only text between tables is dropped, so it adds neither an
                        // empty layout nor a gap.
                        if (ss.isEmpty()) continue;
                        if (aiParts.size() > 0) total += AI_PART_GAP;
                        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        tp.setTextSize(30); tp.setColor(0xFF1F2937);
                        // This uses the enclosing fragment's markwon, which must be set before any
                        // AI block is built.
                        CharSequence cs = markwon.toMarkdown(convertLawLinks(ss));
                        StaticLayout s = StaticLayout.Builder.obtain(cs, 0, cs.length(), tp, 838)
                                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                                .setLineSpacing(8, 1f).setIncludePad(true).build();
                        aiParts.add(s);
                        total += s.getHeight();
                    }
                }
                total += Math.max(0, aiParts.size() - 1) * AI_PART_GAP;
                sl = null; innerW = 838; innerH = total;   // AI 气泡固定占满内容宽度
            }
            bubbleW = innerW + PADX * 2;
            bubbleH = innerH + PADY * 2;
            // The block is at least as tall as the avatar (56), so a short one-line bubble does
            // not clip the avatar circle.
            this.height = Math.max(bubbleH, AV);
        }

        private int partHeight(Object p) {
            // aiParts only ever holds ExpTable or StaticLayout; any other type would fail this
            // cast.
            return (p instanceof ExpTable) ? ((ExpTable) p).height : ((StaticLayout) p).getHeight();
        }

        void draw(Canvas canvas, int y) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // 头像
            p.setColor(isUser ? 0xFF2563EB : 0xFFE2E8F0);
            canvas.drawOval(56, y, 56 + AV, y + AV, p);
            p.setColor(isUser ? 0xFFFFFFFF : 0xFF334155);
            p.setTextSize(24);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            // The avatar text is centred at x=84, which is 56 + AV/2.
            canvas.drawText(isUser ? "我" : "律", 84, textCenterBaseline(p, y + AV / 2f), p);

            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            bp.setColor(isUser ? 0xFF2563EB : 0xFFF1F5F9);
            // The bubble starts at x=130, which is the avatar left edge 56 plus AV 56 plus GAP 18.
            // A full-width AI bubble is 838 + 2*28 = 894 wide, so its right edge is 130 + 894 =
            // 1024, matching the header and card edges.
            canvas.drawRoundRect(130, y, 130 + bubbleW, y + bubbleH, 20, 20, bp);

            // This save/restore pair undoes the bubble-content translation so that later blocks
            // draw in page coordinates.
            canvas.save();
            canvas.translate(130 + PADX, y + PADY);
            if (isUser) {
                sl.draw(canvas);
            } else {
                int dy = 0;
                for (int i = 0; i < aiParts.size(); i++) {
                    Object part = aiParts.get(i);
                    // This gap placement must match the constructor's height sum, or the parts
                    // overflow or fall short of the bubble.
                    if (i > 0) dy += AI_PART_GAP;
                    if (part instanceof ExpTable) {
                        ((ExpTable) part).draw(canvas, dy);
                    } else {
                        // Each text part is translated inside its own save/restore, so dy stays an
                        // offset from the bubble's content origin rather than accumulating
                        // translations.
                        canvas.save();
                        canvas.translate(0, dy);
                        ((StaticLayout) part).draw(canvas);
                        canvas.restore();
                    }
                    dy += partHeight(part);
                }
            }
            canvas.restore();
        }
    }

    /** 相关法条醒目卡片 */
    private class ExpLawCardBlock extends ExpBlock {
        private final StaticLayout titleSl, bodySl;
        ExpLawCardBlock(Context ctx, String title, String content) {
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF92400E); tp.setTextSize(28); tp.setFakeBoldText(true);
            // The text width is 908, so the text spans x 86 to 994 and leaves 30 of padding on
            // each side inside the 56 to 1024 card.
            titleSl = StaticLayout.Builder.obtain(title, 0, title.length(), tp, 908).build();
            TextPaint bp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            bp.setColor(0xFF292524); bp.setTextSize(26);
            bodySl = StaticLayout.Builder.obtain(content, 0, content.length(), bp, 908)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(6, 1f).build();
            // The height is title + 14 + body plus 24 of padding above and below. draw() uses the
            // same 24 and 14 offsets, so change both together.
            height = titleSl.getHeight() + 14 + bodySl.getHeight() + 24 * 2;
        }
        void draw(Canvas canvas, int y) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF rect = new RectF(56, y, 1024, y + height);
            p.setColor(0xFFFFFBEB); canvas.drawRoundRect(rect, 16, 16, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(0xFFFDE68A);
            canvas.drawRoundRect(rect, 16, 16, p);
            canvas.save();
            canvas.translate(86, y + 24);
            titleSl.draw(canvas);
            canvas.translate(0, titleSl.getHeight() + 14);
            bodySl.draw(canvas);
            canvas.restore();
        }
    }

    /** 文字卡片（浅底长文） */
    private class ExpCardBlock extends ExpBlock {
        private final StaticLayout sl;

        ExpCardBlock(Context ctx, String text) {
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF92400E); tp.setTextSize(26);
            sl = StaticLayout.Builder.obtain(text, 0, text.length(), tp, 908)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(6, 1f).build();
            height = sl.getHeight() + 24 * 2;
        }

        void draw(Canvas canvas, int y) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF rect = new RectF(56, y, 1024, y + height);
            p.setColor(0xFFFFFBEB); canvas.drawRoundRect(rect, 16, 16, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(0xFFFDE68A);
            canvas.drawRoundRect(rect, 16, 16, p);
            canvas.save();
            canvas.translate(86, y + 24);
            sl.draw(canvas);
            canvas.restore();
        }
    }

    /** 页脚：虚线分隔 + 居中文字 */
    private class ExpFooterBlock extends ExpBlock {
        private final String text;

        ExpFooterBlock(Context ctx, String text) {
            this.text = text;
            this.height = 84;
        }

        void draw(Canvas canvas, int y) {
            Paint line = new Paint();
            line.setColor(0xFFCBD5E1);
            line.setStrokeWidth(2);
            line.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
            canvas.drawLine(56, y + 10, 1024, y + 10, line);
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setColor(0xFF64748B);
            t.setTextSize(26);
            t.setTextAlign(Paint.Align.CENTER);
            // The footer text is centred at x=540, midway between the 56 and 1024 line ends.
            canvas.drawText(text, 540, y + 52, t);
        }
    }

    private class ExpSectionBlock extends ExpBlock {
        private final String title;

        ExpSectionBlock(Context ctx, String title) {
            this.title = title;
            this.height = 44;
        }

        void draw(Canvas canvas, int y) {
            Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
            bar.setColor(0xFF2563EB);
            canvas.drawRoundRect(56, y + 4, 63, y + 40, 3, 3, bar);
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setColor(0xFF334155);
            t.setTextSize(32);
            t.setFakeBoldText(true);
            t.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(title, 78, y + 34, t);
        }
    }

}
