/*
 * Builds a bottom-anchored modal panel entirely in code. A Builder collects the title, message,
 * custom view, list items, footer and button labels with their listeners, and create() passes it
 * to the constructor, which lays out the whole view tree at once. Because build() runs during
 * construction, getButton works right after create(), before show(). show() styles the window
 * (transparent background, bottom gravity, dim, resize for the keyboard), then displays it and
 * widens it to full width. Button and item taps dismiss first and then report to the listener,
 * except taps on single-choice items, which leave the panel open.
 */
package ru.zalvono.photopriemka;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Bottom panel dialog built in code: a title with a close button, an optional
 * message, custom view or item list, an optional footer and up to two action buttons. */
final class SheetDialog extends Dialog {
    /**
     * Button ids are passed as the which argument to listeners and are accepted by getButton.
     */
    static final int BUTTON_POSITIVE = -1;
    static final int BUTTON_NEGATIVE = -2;
    static final class Builder {
        final MainActivity activity;
        String title = "", message, positive, negative;
        View content, footer;
        /**
         * selected stays -1 unless setSingleChoiceItems sets it, so a plain list marks no item.
         */
        String[] items; boolean single, scrollable = true; int selected = -1;
        DialogInterface.OnClickListener pos,neg,pick;
        Builder(MainActivity activity){this.activity=activity;}
        Builder setTitle(String s){title=s;return this;} Builder setMessage(String s){message=s;return this;}
        Builder setView(View v){content=v;return this;} Builder setFooter(View v){footer=v;return this;}
        Builder setScrollable(boolean v){scrollable=v;return this;}
        Builder setPositiveButton(String s,DialogInterface.OnClickListener l){positive=s;pos=l;return this;}
        Builder setNegativeButton(String s,DialogInterface.OnClickListener l){negative=s;neg=l;return this;}
        /**
         * single and selected are not reset here, so a later call keeps an earlier single-choice
         * mode.
         */
        Builder setItems(String[] v,DialogInterface.OnClickListener l){items=v;pick=l;return this;}
        Builder setSingleChoiceItems(String[] v,int c,DialogInterface.OnClickListener l){items=v;single=true;selected=c;pick=l;return this;}
        /**
         * show() creates a new dialog on every call and returns it, so each call yields an
         * independent panel.
         */
        SheetDialog create(){return new SheetDialog(this);} SheetDialog show(){SheetDialog d=create();d.show();return d;}
    }
    private final Builder spec; private final MainActivity activity; private final int surface; private TextView positive,negative;
    /**
     * requestWindowFeature must come before build(), because build() ends in setContentView and
     * window features cannot be requested after content is set. The surface colour is read once
     * here, so a later change to activity.winter does not affect an existing panel.
     */
    SheetDialog(Builder spec){super(spec.activity, android.R.style.Theme_Material_Dialog_NoActionBar);this.spec=spec;activity=spec.activity;surface=activity.winter?0xFF152C3E:0xFF161D24;requestWindowFeature(Window.FEATURE_NO_TITLE);setCanceledOnTouchOutside(true);build();}
    /**
     * Rounds to the nearest pixel: at density 2.75, dp(6) is 16.5, which gives 17.
     */
    private int dp(float v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
    private GradientDrawable shape(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;}
    private TextView text(String s,int size,int color,boolean bold){TextView t=new TextView(activity);t.setText(s);t.setTextSize(size);t.setTextColor(color);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    private LinearLayout col(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private void add(LinearLayout l,View v,int top){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.topMargin=dp(top);l.addView(v,lp);}
    /**
     * With a null mask, the ripple is bounded by the rounded fill drawn beneath it.
     */
    private TextView button(String s,int fill,int color,Runnable action){TextView b=text(s,15,color,true);b.setGravity(Gravity.CENTER);b.setMinHeight(dp(48));b.setPadding(dp(12),dp(10),dp(12),dp(10));b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),shape(fill,16),null));b.setFocusable(true);b.setOnClickListener(v->action.run());return b;}
    /**
     * Only the top-left and top-right corners get radius r (the first four array entries), since
     * show() pins the panel to the bottom edge.
     */
    private void build(){LinearLayout root=col();root.setPadding(dp(18),dp(10),dp(18),dp(16));GradientDrawable bg=new GradientDrawable();bg.setColor(surface);float r=dp(28);bg.setCornerRadii(new float[]{r,r,r,r,0,0,0,0});bg.setStroke(dp(1),activity.winter?0xFF446375:0xFF303B45);root.setBackground(bg);
        View handle=new View(activity);handle.setBackground(shape(activity.winter?0xFF66869A:0xFF4A5660,3));LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(dp(36),dp(4));hp.gravity=Gravity.CENTER_HORIZONTAL;root.addView(handle,hp);
        // The title takes all the width left beside the 48dp close target and wraps to at most
        // three lines before ellipsizing.
        LinearLayout head=new LinearLayout(activity);head.setGravity(Gravity.CENTER_VERTICAL);TextView title=text(spec.title,22,activity.FG,true);title.setMaxLines(3);title.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);tp.rightMargin=dp(12);head.addView(title,tp);
        // The cross is two 12dp diagonals centred in a 24dp view. The icon is hidden from
        // accessibility, so screen readers announce only the close target's description.
        FrameLayout close=new FrameLayout(activity);close.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),shape(activity.CHIP,16),null));close.setContentDescription("Закрыть окно");close.setFocusable(true);close.setOnClickListener(v->dismiss());View icon=new View(activity){final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);@Override protected void onDraw(Canvas c){super.onDraw(c);p.setColor(activity.FG);p.setStrokeWidth(dp(2.5f));p.setStrokeCap(Paint.Cap.ROUND);float cx=getWidth()/2f,cy=getHeight()/2f,s=dp(6);c.drawLine(cx-s,cy-s,cx+s,cy+s,p);c.drawLine(cx-s,cy+s,cx+s,cy-s,p);}};icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);close.addView(icon,new FrameLayout.LayoutParams(dp(24),dp(24),Gravity.CENTER));head.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));add(root,head,12);
        // In single-choice mode a tap reports the index without dismissing, and the check mark and
        // accent fill stay on the item chosen at construction. When scrollable, the body is then
        // wrapped in a ScrollView. On a 2000px-tall screen the cap is 1280px, so a parent offering
        // 1500px and one offering an unspecified height both measure it at most 1280px.
        LinearLayout body=col();if(spec.message!=null){TextView msg=text(spec.message,15,activity.FG,false);msg.setLineSpacing(dp(3),1f);add(body,msg,8);}if(spec.content!=null)add(body,spec.content,4);if(spec.items!=null)for(int i=0;i<spec.items.length;i++){boolean selected=spec.single&&spec.selected==i;String label=(selected?"✓  ":"")+spec.items[i];int index=i;TextView item=button(label,selected?activity.accent:activity.CHIP,selected?activity.ink:activity.FG,()->{if(!spec.single)dismiss();if(spec.pick!=null)spec.pick.onClick(this,index);});item.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);add(body,item,8);}
        // The scroll area is capped at 64% of the screen height.
if(spec.scrollable){ScrollView s=new ScrollView(activity){@Override protected void onMeasure(int wSpec,int hSpec){int max=(int)(activity.getResources().getDisplayMetrics().heightPixels*0.64f);super.onMeasure(wSpec,MeasureSpec.makeMeasureSpec(Math.max(0,Math.min(max,MeasureSpec.getMode(hSpec)==MeasureSpec.UNSPECIFIED?Integer.MAX_VALUE:MeasureSpec.getSize(hSpec))),MeasureSpec.AT_MOST));}};s.setVerticalScrollBarEnabled(false);s.addView(body);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,1);sp.topMargin=dp(4);root.addView(s,sp);}else add(root,body,4);
        if(spec.footer!=null)add(root,spec.footer,12);if(spec.negative!=null||spec.positive!=null){LinearLayout actions=new LinearLayout(activity);actions.setGravity(Gravity.CENTER_VERTICAL);
 // A positive label equal to "Удалить" gets a fixed warning fill with white text. When both
 // buttons exist, the positive one has weight 1.35 against 1, so it takes about 57% of the row
 // width left after the 8dp gap; alone, it fills the row.
 if(spec.negative!=null){negative=button(spec.negative,activity.CHIP,activity.FG,()->{dismiss();if(spec.neg!=null)spec.neg.onClick(this,BUTTON_NEGATIVE);});actions.addView(negative,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));}if(spec.positive!=null){boolean danger=spec.positive.equals("Удалить");positive=button(spec.positive,danger?0xFF7C343B:activity.accent,danger?Color.WHITE:activity.ink,()->{dismiss();if(spec.pos!=null)spec.pos.onClick(this,BUTTON_POSITIVE);});LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,spec.negative!=null?1.35f:1);if(spec.negative!=null)pp.leftMargin=dp(8);actions.addView(positive,pp);}add(root,actions,14);}
        setContentView(root);}
    /**
     * Any value other than BUTTON_POSITIVE returns the negative button, and either is null when
     * its label was never set.
     */
    TextView getButton(int which){return which==BUTTON_POSITIVE?positive:negative;}
    @Override public void show(){Window w=getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.setGravity(Gravity.BOTTOM);w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setDimAmount(.47f);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// No window animation when animators are disabled.
 // All window calls are skipped when getWindow() is null, but super.show() still runs. Full width
 // with wrapped height is applied only after the window is shown, and DisplayRate.request is
 // called both before and after showing.
 w.setWindowAnimations(ValueAnimator.areAnimatorsEnabled()?R.style.SheetMotion:0); DisplayRate.request(activity,w);}super.show();if(w!=null){w.setLayout(MATCH_PARENT,WRAP_CONTENT);DisplayRate.request(activity,w);}}
}
