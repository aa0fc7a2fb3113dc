/*
 * Builds, in code, a screen where the user ticks installed apps that should bypass the VPN, and
 * stores that package set through SplitApps on save. The selection starts from saved instance
 * state or SplitApps.load. A background thread then collects launchable apps plus already-selected
 * packages, and a UI-thread callback publishes them, enables the buttons and runs the filter. The
 * search field narrows the full list into the shown list the adapter draws. Each row's checkbox
 * edits the shared selected set directly, so the counter, Clear and Save all act on one set.
 */
package com.alex.lavkavpn;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SplitAppsActivity extends LocalisedActivity {
    private static final int BG = 0xFF090E0B;
    private static final int CARD = 0xFF121B15;
    private static final int MINT = 0xFFA3F76B;
    private static final int MUTED = 0xFF9AAC9D;

    /**
     * Every loaded app, sorted; only the UI-thread callback in loadApps adds to it.
     */
    private final List<Entry> all = new ArrayList<>();
    /**
     * The subset of all that matches the search text; the adapter reads only this list, so each
     * change to it is followed by notifyDataSetChanged.
     */
    private final List<Entry> shown = new ArrayList<>();
    private final AppsAdapter adapter = new AppsAdapter();
    private EditText search; private TextView count, empty; private Button save, clear;
    /**
     * selected holds package names that bypass the VPN; loaded turns true only after the app list
     * arrives, and Save ignores clicks until then.
     */
    private Set<String> selected; private boolean loaded;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // After a configuration change, the in-progress ticks are restored and cleaned by
        // SplitSelection.normalize, which also drops this app's own package; a fresh start reads
        // the stored list instead.
        selected = state != null && state.containsKey("selected")
                ? SplitSelection.normalize(state.getStringArrayList("selected"), getPackageName())
                : SplitApps.load(this);
        CyberUi.window(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); CyberUi.insets(root, 18,14,16);
        Button back = button(I18n.t("Назад"), CyberArt.BACK); back.setOnClickListener(v -> finish());
        LinearLayout top = CyberUi.row(this); top.addView(back, new LinearLayout.LayoutParams(0, dp(48), 1)); AppLanguage.addButton(this, top); root.addView(top);
        TextView title = text(I18n.t("Приложения без VPN"), 25, Color.WHITE); title.setTypeface(null, Typeface.BOLD); add(root,title,16);
        add(root,text(I18n.t("Отметь приложения, которым нужен обычный интернет. Остальные будут работать через VPN."),14,MUTED),10);
        add(root,text(I18n.t("Если включён kill switch Android, отмеченные приложения будут без интернета."),13,MINT),8);
        search = new EditText(this); search.setSingleLine(true); search.setTextSize(15); search.setTextColor(Color.WHITE); search.setHintTextColor(MUTED); search.setHint(I18n.t("Поиск приложений")); CyberUi.field(search); add(root,search,16);
        count = text(I18n.t("Загружаю приложения…"),13,MUTED); add(root,count,12);
        // Clear empties the set in place, so checkboxes update on the next redraw; it stays
        // disabled until loading completes.
        clear = button(I18n.t("Все приложения через VPN"),CyberArt.SHIELD); clear.setEnabled(false); add(root,clear,6); clear.setOnClickListener(v -> { selected.clear(); adapter.notifyDataSetChanged(); updateCount(); });
        LinearLayout listWrap = new LinearLayout(this); listWrap.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1,0,1); listLp.topMargin = dp(10); root.addView(listWrap, listLp);
        ListView list = new ListView(this); list.setAdapter(adapter); list.setDivider(null); empty = text(I18n.t("Загружаю…"),14,MUTED); empty.setGravity(Gravity.CENTER); listWrap.addView(empty,new LinearLayout.LayoutParams(-1,dp(70)));
        listWrap.addView(list,new LinearLayout.LayoutParams(-1,-1)); list.setEmptyView(empty);
        add(root,text(I18n.t("После сохранения нажми «Перезапуск» на главном экране, чтобы применить список."),12,MUTED),10);
        save = button(I18n.t("Сохранить"),CyberArt.CHECK); CyberUi.primary(save, CyberArt.CHECK, MINT); save.setEnabled(false); add(root,save,12);
        // While AppState reports the VPN active or busy, the toast asks for a reconnect; otherwise
        // it is a plain confirmation.
        save.setOnClickListener(v -> { if(!loaded) return; SplitApps.save(this, selected); Toast.makeText(this,I18n.t(AppState.active || AppState.busy ? "Сохранено. Переподключи VPN, чтобы применить список" : "Список сохранён"),Toast.LENGTH_LONG).show(); finish(); });
        search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ filter(); } public void afterTextChanged(Editable s){} });
        // Restoring the search text fires the watcher and so filter(), which finds nothing yet
        // because all is still empty; the filter() call after loading applies it. Loading runs on
        // its own thread, so package-manager queries and icon loading stay off the UI thread.
        if(state != null) search.setText(state.getString("search","")); setContentView(root); new Thread(this::loadApps,"lavka-app-list").start();
    }

    /**
     * Any exception replaces the counter and empty-list text with an error message and leaves Save
     * and Clear disabled.
     */
    private void loadApps(){
        try{
        PackageManager pm = getPackageManager(); Map<String,ApplicationInfo> apps = new LinkedHashMap<>();
        // Apps are keyed by package name, so an app with several launcher activities appears once;
        // apps sharing this process's uid, including this app, are skipped.
        for(ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),0)) if(ri.activityInfo != null && ri.activityInfo.applicationInfo.uid != android.os.Process.myUid()) apps.put(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.applicationInfo);
        // Keep previously selected packages that have no launcher entry.
        for(String p: new HashSet<>(selected)) try { ApplicationInfo ai = pm.getApplicationInfo(p,0); if(ai.uid != android.os.Process.myUid()) apps.put(p, ai); } catch(PackageManager.NameNotFoundException ignored){}
        List<Entry> tmp = new ArrayList<>(); for(ApplicationInfo ai : apps.values()) tmp.add(new Entry(ai.packageName, ai.loadLabel(pm).toString(), ai.loadIcon(pm)));
        // Orders by locale-aware label comparison, then by package name, so two apps with the same
        // label always sort in a fixed order.
        java.text.Collator col = java.text.Collator.getInstance(Locale.getDefault()); tmp.sort((a,b)->{int c=col.compare(a.label,b.label); return c!=0?c:a.name.compareTo(b.name);});
        // Skips the update if the screen is already closing. retainAll drops selected packages
        // that were not found or share this app's uid, so an entry for an uninstalled app is gone
        // on the next save.
        runOnUiThread(() -> { if(isFinishing() || isDestroyed()) return; selected.retainAll(apps.keySet()); all.addAll(tmp); loaded = true; save.setEnabled(true); clear.setEnabled(true); filter(); updateCount(); });
        } catch(Exception e){ runOnUiThread(() -> { if(isFinishing() || isDestroyed()) return; count.setText(I18n.t("Не удалось получить список")); empty.setText(I18n.t("Закрой этот экран и попробуй ещё раз.")); }); }
    }
    /**
     * Keeps apps whose label or package name contains the trimmed query, ignoring case; an empty
     * query keeps every app. The not-found text replaces the loading text only once loading is
     * done.
     */
    private void filter(){ String q=search.getText().toString().trim().toLowerCase(Locale.ROOT); shown.clear(); for(Entry e: all) if(e.label.toLowerCase(Locale.ROOT).contains(q) || e.name.toLowerCase(Locale.ROOT).contains(q)) shown.add(e); if(loaded) empty.setText(I18n.t("Приложения не найдены")); adapter.notifyDataSetChanged(); }
    /**
     * Shows either the all-through-VPN message or the bypass label followed by the count, for
     * example 3 after three ticks.
     */
    private void updateCount(){ count.setText(selected.isEmpty()?I18n.t("Все приложения будут через VPN"):I18n.t("Без VPN: ")+selected.size()); }
    /**
     * Stores a copy of the selection and the raw search text, which onCreate reads back.
     */
    @Override protected void onSaveInstanceState(Bundle s){ s.putStringArrayList("selected", new ArrayList<>(selected)); s.putString("search", search.getText().toString()); super.onSaveInstanceState(s); }
    private TextView text(String s,int sp,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);return t;}
    private Button button(String s,int icon){return CyberUi.button(this,s,icon);}
    private GradientDrawable shape(int c){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(12));return g;}
    private void add(LinearLayout p,View v,int m){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(m);p.addView(v,lp);}    
    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(18) is 49.5 and
     * becomes 50.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private static final class Entry{final String name,label;final Drawable icon;Entry(String n,String l,Drawable i){name=n;label=l;icon=i;}}
    /**
     * Rows are built once and reused, with the icon at child 0 and the checkbox at child 1. The
     * old listener is removed before setChecked, so rebinding a recycled row does not edit
     * selected for the previous app. A click anywhere on the row is forwarded to the checkbox.
     */
    private final class AppsAdapter extends BaseAdapter{public int getCount(){return shown.size();}public Entry getItem(int p){return shown.get(p);}public long getItemId(int p){return p;}public View getView(int p,View v,ViewGroup parent){final Entry e=getItem(p);LinearLayout row;ImageView icon;CheckBox cb;if(v==null){row=new LinearLayout(SplitAppsActivity.this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(2),dp(8),dp(2),dp(8));icon=new ImageView(SplitAppsActivity.this);row.addView(icon,new LinearLayout.LayoutParams(dp(38),dp(38)));cb=new CheckBox(SplitAppsActivity.this);cb.setTextColor(Color.WHITE);cb.setTextSize(14);cb.setMinHeight(dp(54));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.leftMargin=dp(10);row.addView(cb,lp);}else{row=(LinearLayout)v;icon=(ImageView)row.getChildAt(0);cb=(CheckBox)row.getChildAt(1);}icon.setImageDrawable(e.icon);cb.setOnCheckedChangeListener(null);cb.setText(e.label+"\n"+e.name);cb.setChecked(selected.contains(e.name));cb.setContentDescription(e.label+I18n.t(". Без VPN"));cb.setOnCheckedChangeListener((x,on)->{if(on)selected.add(e.name);else selected.remove(e.name);updateCount();});row.setOnClickListener(x->cb.performClick());return row;}}
}
