/*
 * Runs the main ordering screen: a grid of 30 item buttons (MyFragment) and 12 panel tabs
 * (MyPnlFragment), filled from server replies. Requests go out as Intents to MyIntentService and
 * MyIntentSQLService, and answers come back as broadcasts caught by four inner receivers, so
 * control always returns asynchronously. The usual chain is that panel names load at start, a
 * chosen panel and level request its menu, the menu receiver fills the buttons and then asks for
 * quantities, and the order-update receiver writes those counts onto the buttons. State is shared
 * through static fields of MyAppl and of this class, and fragments are looked up again by their
 * tags before each use.
 */
package ua.od.restretail.restaurant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Gets item-button taps from MyFragment through changeKolvo and tab taps from MyPnlFragment
 * through changefrgmPanel, and handles its own toolbar buttons in onClick.
 */
public class MainActivity extends Activity implements MyFragment.FrgChangeKol, MyPnlFragment.FrgChangePanel, View.OnClickListener {

    /**
     * These public static view references are reassigned in every onCreate, so they point at the
     * views of the most recently created instance.
     */
    public static TextView txtDozk;
    public static TextView txtStol;
    public static TextView txtSumma;
    public static FrameLayout frm_Summa;
    TextView txtOfc;
    Button btn_Menu;
    Button btn_Rsd;
    Button btn_Zak;
    Button btn_Stl;
    Button btn_Find;
    private BroadcastReceiver panelBroadcastReceiver;
    private BroadcastReceiver menuBroadcastReceiver;
    private BroadcastReceiver zakazBroadcastReceiver;
    private BroadcastReceiver findBroadcastReceiver;
    /**
     * Parallel lists from the menu broadcast: entry i of tovarKeys, tovarCod, tovarName,
     * tovarPrice and tovarKolUp describes one item, so all five must keep the same size.
     */
    public static ArrayList<Integer> tovarKeys;
    public static ArrayList<Integer> tovarCod;
    public static ArrayList<Integer> tovarKolUp;
    public static ArrayList<String> tovarName;
    public static ArrayList<String> tovarPrice;
    /**
     * Parallel lists of the current order lines from the order-update broadcast; a null reqrCod is
     * handled as an order with no lines.
     */
    public static ArrayList<Integer> reqrCod;
    public static ArrayList<Integer> reqrKol;
    public static ArrayList<String> reqrMsg;
    public static ProgressBar loader;
    /**
     * Parallel search results; the row tapped in the find list selects the matching id, panel and
     * level by the same index in all four lists.
     */
    private ArrayList<Integer> findId;
    private ArrayList<String> findName;
    private ArrayList<Integer> findPnl;
    private ArrayList<Integer> findLvl;
    TableLayout tableKeys;
    // целочисленные константы запуска окон Настроек и Старта
    private static final int SHOW_PREFS = 1;
    private static final int SHOW_START = 2;
    // уникальные имена параметров окна Старта
    private static final String INTENTKEY_START = "ua.od.restretail.restaurant.intentPass_info";
    /**
     * INTENTKEY_START carries the waiter code as an int extra, and this key carries the waiter
     * name as a string extra.
     */
    private static final String INTENTKEY_START_NAME = "ua.od.restretail.restaurant.intentName_info";
    Animation anim_clk;

    /**
     * Sized 31 so button slots can be indexed 1 to 30 directly; index 0 is never filled.
     */
    FrameLayout[] frameKey = new FrameLayout[31];
    /**
     * Taken once when the activity object is constructed and then used for every fragment lookup
     * by tag.
     */
    public FragmentManager fm = getFragmentManager();
    MyFragment[] fr_btn = new MyFragment[31];
    /**
     * Panel tabs use indices 1 to 12; index 0 stays empty.
     */
    MyPnlFragment[] fr_pnl = new MyPnlFragment[13];
    /**
     * One LayoutParams object is read from slot 1 and then assigned to all 30 slots, so every slot
     * gets the same width and height.
     */
    ViewGroup.LayoutParams parKey;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MyAppl.mainLayout);
        anim_clk = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
        loader = (ProgressBar)findViewById(R.id.progressBar_menu);

        txtSumma = (TextView) findViewById(R.id.lbl_main_Summa);
        txtOfc = (TextView) findViewById(R.id.lbl_main_bottom);
        txtOfc.setText(MyAppl.personName);
        txtDozk = (TextView) findViewById(R.id.lbl_main_top);
        txtStol = (TextView) findViewById(R.id.lbl_main_center);
        // With no extra order number only the demo label may show; otherwise the header names the
        // extra order as terminal-number, e.g. dopTer 2 and dopNum 15 give '… № 2-15', and the
        // second line shows the table dopStl.
        if(MyAppl.dopNum == 0) {
            txtDozk.setText("");
            txtStol.setText("");
            if(MyAppl.demo) txtDozk.setText(getString(R.string.label_demo));
        }
        else {
            txtDozk.setText(getString(R.string.Dop) + " № " + String.valueOf(MyAppl.dopTer) + "-" + String.valueOf(MyAppl.dopNum));
            txtStol.setText(getString(R.string.st_stol) + MyAppl.dopStl);
        }

        btn_Menu = (Button) findViewById(R.id.btn_Menu);
        btn_Menu.setOnClickListener(this);
        btn_Rsd = (Button) findViewById(R.id.btn_Rasdel);
        btn_Rsd.setOnClickListener(this);
        btn_Zak = (Button) findViewById(R.id.btn_Zakaz);
        btn_Zak.setOnClickListener(this);
        btn_Stl = (Button) findViewById(R.id.btn_Stoly);
        btn_Stl.setOnClickListener(this);
        btn_Find = (Button) findViewById(R.id.btn_Findname);
        btn_Find.setOnClickListener(this);
        frm_Summa = (FrameLayout) findViewById(R.id.frame_Summa);
        frm_Summa.setOnClickListener(this);

        tableKeys = (TableLayout) findViewById(R.id.tableKeys);
        // Slot n of frameKey holds container n; the fragment tags FRGM_n use the same numbers, and
        // InitializePanel resizes these frames.
        frameKey[1] = (FrameLayout) findViewById(R.id.container1);
        frameKey[2] = (FrameLayout) findViewById(R.id.container2);
        frameKey[3] = (FrameLayout) findViewById(R.id.container3);
        frameKey[4] = (FrameLayout) findViewById(R.id.container4);
        frameKey[5] = (FrameLayout) findViewById(R.id.container5);
        frameKey[6] = (FrameLayout) findViewById(R.id.container6);
        frameKey[7] = (FrameLayout) findViewById(R.id.container7);
        frameKey[8] = (FrameLayout) findViewById(R.id.container8);
        frameKey[9] = (FrameLayout) findViewById(R.id.container9);
        frameKey[10] = (FrameLayout) findViewById(R.id.container10);
        frameKey[11] = (FrameLayout) findViewById(R.id.container11);
        frameKey[12] = (FrameLayout) findViewById(R.id.container12);
        frameKey[13] = (FrameLayout) findViewById(R.id.container13);
        frameKey[14] = (FrameLayout) findViewById(R.id.container14);
        frameKey[15] = (FrameLayout) findViewById(R.id.container15);
        frameKey[16] = (FrameLayout) findViewById(R.id.container16);
        frameKey[17] = (FrameLayout) findViewById(R.id.container17);
        frameKey[18] = (FrameLayout) findViewById(R.id.container18);
        frameKey[19] = (FrameLayout) findViewById(R.id.container19);
        frameKey[20] = (FrameLayout) findViewById(R.id.container20);
        frameKey[21] = (FrameLayout) findViewById(R.id.container21);
        frameKey[22] = (FrameLayout) findViewById(R.id.container22);
        frameKey[23] = (FrameLayout) findViewById(R.id.container23);
        frameKey[24] = (FrameLayout) findViewById(R.id.container24);
        frameKey[25] = (FrameLayout) findViewById(R.id.container25);
        frameKey[26] = (FrameLayout) findViewById(R.id.container26);
        frameKey[27] = (FrameLayout) findViewById(R.id.container27);
        frameKey[28] = (FrameLayout) findViewById(R.id.container28);
        frameKey[29] = (FrameLayout) findViewById(R.id.container29);
        frameKey[30] = (FrameLayout) findViewById(R.id.container30);

        // чтение настроек; при их отсутствии используются значения по умолчанию из ресурсов
        Context context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Fills MyAppl's server address, database path and sound settings before any service
        // request below is sent.
        updateUIFromPreferences();

        // Create Broadcast receivers for receiving service messages
        panelBroadcastReceiver = new PanelBroadcastReceiver();
        menuBroadcastReceiver = new MenuBroadcastReceiver();
        zakazBroadcastReceiver = new ZakazBroadcastReceiver();
        findBroadcastReceiver = new FindBroadcastReceiver();

        // Register Broadcast receivers
        IntentFilter intentFilterPanel = new IntentFilter("ua.od.restretail.restaurant.intentservice.Panel.RESPONSE");
        intentFilterPanel.addCategory(Intent.CATEGORY_DEFAULT);
        // Every receiver registered here is unregistered in onDestroy, so the two lists must stay
        // in step.
        registerReceiver(panelBroadcastReceiver, intentFilterPanel);

        IntentFilter intentFilterMenu = new IntentFilter("ua.od.restretail.restaurant.intentservice.Menu.RESPONSE");
        intentFilterMenu.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(menuBroadcastReceiver, intentFilterMenu);

        IntentFilter intentFilterZakaz = new IntentFilter("ua.od.restretail.restaurant.intentKey_zakaz_update");
        intentFilterZakaz.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(zakazBroadcastReceiver, intentFilterZakaz);

        IntentFilter intentFilterFind = new IntentFilter("ua.od.restretail.restaurant.intentservice.Find.RESPONSE");
        intentFilterFind.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(findBroadcastReceiver, intentFilterFind);

        // Add fragments
        FragmentTransaction ft = fm.beginTransaction();
        // New fragment instances are made on every create, including recreation after rotation.
        for(int i = 1; i <= 30; i++) fr_btn[i] = new MyFragment();
        for(int i = 1; i <= 12; i++) fr_pnl[i] = new MyPnlFragment();

        // On a first start the fragments are added; after recreation the restored fragments
        // already occupy the containers, so replace swaps them for the new instances under the
        // same tags and each tag keeps one fragment.
        if (savedInstanceState == null) {
            ft.add(R.id.container1, fr_btn[1], "FRGM_1");
            ft.add(R.id.container2, fr_btn[2], "FRGM_2");
            ft.add(R.id.container3, fr_btn[3], "FRGM_3");
            ft.add(R.id.container4, fr_btn[4], "FRGM_4");
            ft.add(R.id.container5, fr_btn[5], "FRGM_5");
            ft.add(R.id.container6, fr_btn[6], "FRGM_6");
            ft.add(R.id.container7, fr_btn[7], "FRGM_7");
            ft.add(R.id.container8, fr_btn[8], "FRGM_8");
            ft.add(R.id.container9, fr_btn[9], "FRGM_9");
            ft.add(R.id.container10, fr_btn[10], "FRGM_10");
            ft.add(R.id.container11, fr_btn[11], "FRGM_11");
            ft.add(R.id.container12, fr_btn[12], "FRGM_12");
            ft.add(R.id.container13, fr_btn[13], "FRGM_13");
            ft.add(R.id.container14, fr_btn[14], "FRGM_14");
            ft.add(R.id.container15, fr_btn[15], "FRGM_15");
            ft.add(R.id.container16, fr_btn[16], "FRGM_16");
            ft.add(R.id.container17, fr_btn[17], "FRGM_17");
            ft.add(R.id.container18, fr_btn[18], "FRGM_18");
            ft.add(R.id.container19, fr_btn[19], "FRGM_19");
            ft.add(R.id.container20, fr_btn[20], "FRGM_20");
            ft.add(R.id.container21, fr_btn[21], "FRGM_21");
            ft.add(R.id.container22, fr_btn[22], "FRGM_22");
            ft.add(R.id.container23, fr_btn[23], "FRGM_23");
            ft.add(R.id.container24, fr_btn[24], "FRGM_24");
            ft.add(R.id.container25, fr_btn[25], "FRGM_25");
            ft.add(R.id.container26, fr_btn[26], "FRGM_26");
            ft.add(R.id.container27, fr_btn[27], "FRGM_27");
            ft.add(R.id.container28, fr_btn[28], "FRGM_28");
            ft.add(R.id.container29, fr_btn[29], "FRGM_29");
            ft.add(R.id.container30, fr_btn[30], "FRGM_30");
            ft.add(R.id.panel_1, fr_pnl[1], "PNFR_1");
            ft.add(R.id.panel_2, fr_pnl[2], "PNFR_2");
            ft.add(R.id.panel_3, fr_pnl[3], "PNFR_3");
            ft.add(R.id.panel_4, fr_pnl[4], "PNFR_4");
            ft.add(R.id.panel_5, fr_pnl[5], "PNFR_5");
            ft.add(R.id.panel_6, fr_pnl[6], "PNFR_6");
            ft.add(R.id.panel_7, fr_pnl[7], "PNFR_7");
            ft.add(R.id.panel_8, fr_pnl[8], "PNFR_8");
            ft.add(R.id.panel_9, fr_pnl[9], "PNFR_9");
            ft.add(R.id.panel_10, fr_pnl[10], "PNFR_10");
            ft.add(R.id.panel_11, fr_pnl[11], "PNFR_11");
            ft.add(R.id.panel_12, fr_pnl[12], "PNFR_12");
            ft.commit();
        } else {
            ft.replace(R.id.container1, fr_btn[1], "FRGM_1");
            ft.replace(R.id.container2, fr_btn[2], "FRGM_2");
            ft.replace(R.id.container3, fr_btn[3], "FRGM_3");
            ft.replace(R.id.container4, fr_btn[4], "FRGM_4");
            ft.replace(R.id.container5, fr_btn[5], "FRGM_5");
            ft.replace(R.id.container6, fr_btn[6], "FRGM_6");
            ft.replace(R.id.container7, fr_btn[7], "FRGM_7");
            ft.replace(R.id.container8, fr_btn[8], "FRGM_8");
            ft.replace(R.id.container9, fr_btn[9], "FRGM_9");
            ft.replace(R.id.container10, fr_btn[10], "FRGM_10");
            ft.replace(R.id.container11, fr_btn[11], "FRGM_11");
            ft.replace(R.id.container12, fr_btn[12], "FRGM_12");
            ft.replace(R.id.container13, fr_btn[13], "FRGM_13");
            ft.replace(R.id.container14, fr_btn[14], "FRGM_14");
            ft.replace(R.id.container15, fr_btn[15], "FRGM_15");
            ft.replace(R.id.container16, fr_btn[16], "FRGM_16");
            ft.replace(R.id.container17, fr_btn[17], "FRGM_17");
            ft.replace(R.id.container18, fr_btn[18], "FRGM_18");
            ft.replace(R.id.container19, fr_btn[19], "FRGM_19");
            ft.replace(R.id.container20, fr_btn[20], "FRGM_20");
            ft.replace(R.id.container21, fr_btn[21], "FRGM_21");
            ft.replace(R.id.container22, fr_btn[22], "FRGM_22");
            ft.replace(R.id.container23, fr_btn[23], "FRGM_23");
            ft.replace(R.id.container24, fr_btn[24], "FRGM_24");
            ft.replace(R.id.container25, fr_btn[25], "FRGM_25");
            ft.replace(R.id.container26, fr_btn[26], "FRGM_26");
            ft.replace(R.id.container27, fr_btn[27], "FRGM_27");
            ft.replace(R.id.container28, fr_btn[28], "FRGM_28");
            ft.replace(R.id.container29, fr_btn[29], "FRGM_29");
            ft.replace(R.id.container30, fr_btn[30], "FRGM_30");
            ft.replace(R.id.panel_1, fr_pnl[1], "PNFR_1");
            ft.replace(R.id.panel_2, fr_pnl[2], "PNFR_2");
            ft.replace(R.id.panel_3, fr_pnl[3], "PNFR_3");
            ft.replace(R.id.panel_4, fr_pnl[4], "PNFR_4");
            ft.replace(R.id.panel_5, fr_pnl[5], "PNFR_5");
            ft.replace(R.id.panel_6, fr_pnl[6], "PNFR_6");
            ft.replace(R.id.panel_7, fr_pnl[7], "PNFR_7");
            ft.replace(R.id.panel_8, fr_pnl[8], "PNFR_8");
            ft.replace(R.id.panel_9, fr_pnl[9], "PNFR_9");
            ft.replace(R.id.panel_10, fr_pnl[10], "PNFR_10");
            ft.replace(R.id.panel_11, fr_pnl[11], "PNFR_11");
            ft.replace(R.id.panel_12, fr_pnl[12], "PNFR_12");
            ft.commit();
        }

        txtOfc.setText(MyAppl.personName);
        String phpPanel = "/panel.php";
        // Asks the service for the panel names; the reply arrives in PanelBroadcastReceiver, which
        // also hides the loader shown next.
        startService(new Intent(this, MyIntentService.class).putExtra("type", 2).putExtra("command", phpPanel));
        loader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // вернулись из окна Старта
        if (requestCode == SHOW_START) {
            if (requestCode == SHOW_PREFS) {

                updateUIFromPreferences();
            } else {
                // Only a successful return is handled: a non-zero waiter code stores the waiter
                // and shows the name, while code 0, also the default when the extra is absent,
                // closes this screen.
                if (resultCode == RESULT_OK) {
                    // получаем назад код и имя официанта
                    Integer ofc = data.getIntExtra(INTENTKEY_START, 0);
                    if (ofc != 0){
                        MyAppl.person = ofc;
                        MyAppl.personName = data.getStringExtra(INTENTKEY_START_NAME);
                        txtOfc.setText(MyAppl.personName);
                    }
                    else {
                        finish();
                    }
                }
            }
        }
    }

    // обновление зависимых от настроек элементов
    private void updateUIFromPreferences() {

        // Each preference falls back to a string resource when unset, and sound notifications
        // default to on.
        MyAppl.ipAddress = prefs.getString("ipAdr", getString(R.string.ipAdr_default));
        MyAppl.phpDataBase = prefs.getString("phpBase", getString(R.string.phpBase_default));
        MyAppl.ringtone = Uri.parse(prefs.getString("notifications_new_message_ringtone", getString(R.string.content_default)));
        MyAppl.allSoundOn = prefs.getBoolean("notifications_new_message", true);
    }

    // реализация интерфейса (срабатывает при таче по кнопке)
    @Override
    public void changeKolvo(Integer cod, String name, Integer kol, String price, String mesg, Integer kolUp) {

        // The tapped button's code, name, price, quantity, message and kolUp are packed into a
        // KeyDialog with the false flag and passed to the SQL service with type 0.
        KeyDialog keyDialog = new KeyDialog(cod, name, price, kol, false, mesg, kolUp);
        startService(new Intent(this, MyIntentSQLService.class).putExtra("type", 0).putExtra("dataLine", keyDialog));
    }

    // реализация интерфейса (срабатывает при таче по кнопке на панели)
    @Override
    public void changefrgmPanel(int panel, int level) {

        // A tab tap takes the same path as the menu toggle and the find list: redraw the tabs and
        // request that panel's menu.
        InitializePanel(panel, level);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters exactly the four receivers registered in onCreate; one left registered would
        // keep this destroyed activity referenced by the system.
        unregisterReceiver(panelBroadcastReceiver);
        unregisterReceiver(menuBroadcastReceiver);
        unregisterReceiver(zakazBroadcastReceiver);
        unregisterReceiver(findBroadcastReceiver);
    }

    private void displayFindListDialog(String str) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.label_find_name) + ": '" + str + "'");
        // The list shows findName; the tapped index is then used in findId, findPnl and findLvl,
        // so all four lists must line up.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, findName);
        dialog.setAdapter(adapter, myClickListener);
        dialog.setCancelable(true);
        dialog.show();
    }

    private DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stores the picked id in findCod, then switches to its panel and level;
            // ZakazBroadcastReceiver later compares findCod with slot numbers to animate and tap
            // one button and resets it to 0.
            findCod = findId.get(which);
            InitializePanel(findPnl.get(which), findLvl.get(which));
        }
    };

    /**
     * Zero means nothing is pending, since slot numbers start at 1 and never match it.
     */
    private int findCod = 0;
    public void InitializePanel(int panel, int level) {

        // Stores panel and level in MyAppl so the menu receiver can map item keys to slots and the
        // menu button can flip between ranges.
        MyAppl.panel = panel;
        MyAppl.level = level;
        int i;
        // Panels 1 to 12 and 13 to 24 share the same 12 tabs: e.g. panel 15 at level 2 makes tab i
        // show panel i+12, gives tab 3 level 2 and sets every other tab to level 1.
        if(panel <= 12) {
            // The menu button label is menuName[1] for the low range and menuName[2] for the high
            // range, both set by the panel broadcast.
            btn_Menu.setText(MyAppl.menuName[1]);
            for (int n = 1; n <= 12; n++) {
                // Each tab is fetched by its tag so setNominal reaches the fragment attached to
                // the layout.
                fr_pnl[n] = (MyPnlFragment) fm.findFragmentByTag("PNFR_" + String.valueOf(n));
                if (panel == n) fr_pnl[n].setNominal(MyAppl.panelName[n], n, level);
                else fr_pnl[n].setNominal(MyAppl.panelName[n], n, 1);
            }
        } else {
            btn_Menu.setText(MyAppl.menuName[2]);
            for (i = 1; i <= 12; i++) {
                fr_pnl[i] = (MyPnlFragment) fm.findFragmentByTag("PNFR_" + String.valueOf(i));
                int j = i + 12;
                if (panel == j) fr_pnl[i].setNominal(MyAppl.panelName[j], j, level);
                else fr_pnl[i].setNominal(MyAppl.panelName[j], j, 1);
            }
        }

        String strPanel = String.valueOf(panel);
        String strLevel = String.valueOf(level);
        loader.setVisibility(View.VISIBLE);
        // Requests the menu for this panel and level, e.g. panel 3 at level 2 sends
        // '/menu.php?panel=3&level=2'; MenuBroadcastReceiver handles the reply and hides the
        // loader.
        String phpMenu = "/menu.php?panel="+strPanel+"&level="+strLevel;
        startService(new Intent(this, MyIntentService.class).putExtra("type", 3).putExtra("command", phpMenu));

            int rows, coloms;
            // Both layouts hold 30 slots, 6 rows by 5 columns in landscape and 10 by 3 otherwise,
            // so each slot gets an equal share, e.g. a 900 by 600 table in landscape gives 180 by
            // 100 per slot.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rows = 6; coloms = 5;
            } else {
                rows = 10; coloms = 3; // portrait или undefined
            }
            parKey = frameKey[1].getLayoutParams();
            parKey.width = tableKeys.getWidth() / coloms;
            parKey.height = tableKeys.getHeight() / rows;
            for(i = 1; i <=30; i++) frameKey[i].setLayoutParams(parKey);

    }

    /**
     * Sends an empty KeyDialog with type 3 to the SQL service after each menu load; button
     * quantities are written whenever the order-update broadcast reaches ZakazBroadcastReceiver.
     */
    public void refreshKolvo(){
        KeyDialog keyDialog = new KeyDialog(0, null, null, 0, false, null, 0);
        startService(new Intent(this, MyIntentSQLService.class).putExtra("type", 3).putExtra("dataLine", keyDialog));
    }

    // обработка нажатий на кнопки, вызов других активити
    @Override
    public void onClick(View v) {
        // Switches to the other panel range at the same level, e.g. panel 5 goes to 17 and 17 back
        // to 5; the button stays disabled until the menu receiver re-enables it on success or
        // error.
        if (v == btn_Menu) {
            btn_Menu.startAnimation(anim_clk);
            // блокируем кнопку, ее активация по окончании загрузки меню
            btn_Menu.setEnabled(false);
            if (MyAppl.panel <= 12) InitializePanel(MyAppl.panel + 12, MyAppl.level);
            else InitializePanel(MyAppl.panel - 12, MyAppl.level);
        } else if(v == btn_Rsd) {
            displayRasdelDialog();
        } else if (v == btn_Zak) {
            // запускаем список текущего заказа
            String phpMsg = "/kassa.php?ofc="+String.valueOf(MyAppl.person);
            // Both the order and the table buttons first ask the service for this waiter's order
            // data, then open their screen without waiting for the reply.
            startService(new Intent(getApplicationContext(), MyIntentService.class).putExtra("type", 4).putExtra("command", phpMsg));
            Intent intentZakaz = new Intent(this, ZakazActivity.class);
            startActivity(intentZakaz);
        } else if (v == btn_Stl) {
            // запускаем окно столов
            String phpMsg = "/kassa.php?ofc="+String.valueOf(MyAppl.person);
            startService(new Intent(getApplicationContext(), MyIntentService.class).putExtra("type", 4).putExtra("command", phpMsg));
            Intent intentStol = new Intent(this, StolActivity.class);
            startActivity(intentStol);
        } else if(v == btn_Find) {
            // запускаем форму поиска по имени
            displayFindByNameDialog();
        } else if (v == frm_Summa) {
            // только если запущено из Демо
            if(MyAppl.demo) displayHttpDialog();
        }
    }

    /**
     * Reached only in demo mode; OK opens the address from label_landing with ACTION_VIEW, and
     * Cancel just closes the dialog.
     */
    private void displayHttpDialog(){
        AlertDialog.Builder httpdialog = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        httpdialog.setTitle(getString(R.string.app_name));
        httpdialog.setMessage(getString(R.string.httpGo));
        httpdialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri adresRRC = Uri.parse(getString(R.string.label_landing));
                Intent IntentUrl = new Intent(Intent.ACTION_VIEW, adresRRC);
                startActivity(IntentUrl);
            }
        });

        httpdialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }});
        httpdialog.create();
        httpdialog.show();
    }

    private void displayFindByNameDialog(){
        AlertDialog.Builder findbynamedialog = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        findbynamedialog.setTitle(getString(R.string.label_find_name));
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View linearlayout = inflater.inflate(R.layout.msghand_dialog, null);
        findbynamedialog.setView(linearlayout);
        final EditText FindByName = (EditText)linearlayout.findViewById(R.id.HandMsg_editText);
        findbynamedialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Input shorter than two characters only shows a hint; an encoding failure is
                    // printed and the search is dropped.
                    findTovarByName(FindByName.getText().toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        findbynamedialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }});
        findbynamedialog.create();
        findbynamedialog.show();
    }

    public void findTovarByName(String str) throws UnsupportedEncodingException {
        // Fewer than two characters are rejected with a toast and no request is sent.
        if(str.length() < 2) Toast.makeText(this, getString(R.string.enter_two_simbol), Toast.LENGTH_SHORT).show();
        else {
            // URL-encoded as UTF-8 so spaces and non-ASCII letters survive the query string; in
            // demo mode the plain lowercased text is sent as the command instead.
            String phpFind = "/mfind.php?find="+ URLEncoder.encode(str, "utf-8");
            if(MyAppl.demo) phpFind = str.toLowerCase();
            // The reply arrives in FindBroadcastReceiver, which hides the loader on both success
            // and error.
            startService(new Intent(this, MyIntentService.class).putExtra("type", 6).putExtra("command", phpFind));
            loader.setVisibility(View.VISIBLE);
        }
    }

    private void displayRasdelDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setTitle(getString(R.string.label_razdelit_qwest));

        // Confirming starts a new split: MyAppl.rsd goes up by one, e.g. 1 becomes 2, every
        // button's message is cleared, and the new number is shown in a toast.
        dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // инкремент номера заказа
                MyAppl.rsd++;
                // Обнуление в цифрах
                for(int i = 1; i <= 30; i++) {
                    // Each button is fetched by tag so clearMsg reaches the fragment attached to
                    // the layout.
                    fr_btn[i] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(i));
                    fr_btn[i].clearMsg();
                }
                Toast.makeText(getApplicationContext(), getString(R.string.label_razdelit_ok) + String.valueOf(MyAppl.rsd), Toast.LENGTH_SHORT).show();
            }
        });

        dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }});
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * A null EXTRA_OUT means success; any other value is an error text shown as a toast, and the
     * loader is hidden on both paths.
     */
    public class PanelBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("EXTRA_OUT");
            if(result == null) {
                // Replaces the menu and panel name arrays, then redraws the tabs and requests the
                // menu for the panel and level already held in MyAppl.
                MyAppl.menuName = intent.getStringArrayExtra("EXTRA_DATA1");
                MyAppl.panelName = intent.getStringArrayExtra("EXTRA_DATA2");
                InitializePanel(MyAppl.panel, MyAppl.level);
            } else {
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
            }
            loader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On success stores the five parallel item lists and fills the grid; on error re-enables the
     * menu button and clears blokPanel so the screen is not left locked.
     */
    public class MenuBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("EXTRA_OUT");
            if(result == null) {
                tovarKeys = intent.getIntegerArrayListExtra("EXTRA_DATA1");
                tovarCod = intent.getIntegerArrayListExtra("EXTRA_DATA2");
                tovarName = intent.getStringArrayListExtra("EXTRA_DATA3");
                tovarPrice = intent.getStringArrayListExtra("EXTRA_DATA4");
                tovarKolUp = intent.getIntegerArrayListExtra("EXTRA_DATA5");
                InitializeMenu();
            } else {
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                btn_Menu.setEnabled(true);
                MyAppl.blokPanel = false;
            }
            loader.setVisibility(View.INVISIBLE);
        }
        // обработка загрузки меню
        public void InitializeMenu(){

            int i;
            // Clear all fragments
            for(i = 1; i <= 30; i++) {
                fr_btn[i] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(i));
                fr_btn[i].setNull();
            }
            // Popolnenie stranici
            for(i = 0; i < tovarKeys.size(); i++) {

                // Keys hold panel, page and slot together: slot = key - panel*100 - (level-1)*30.
                // With panel 3 and level 2, key 345 gives 15 and key 331 gives 1, while key 361
                // gives 31 and is skipped as belonging to another page.
                int num = tovarKeys.get(i) - (MyAppl.panel * 100) - ((MyAppl.level-1) * 30);
                if (num < 1 || num > 30) continue;
                // Pereopredelenie peremennih po normalnomu
                fr_btn[num] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(num));
                fr_btn[num].setNominal(tovarName.get(i), tovarPrice.get(i), tovarCod.get(i), tovarKolUp.get(i));
            }
            // Unlocks the menu button and panels once the page is filled, then asks for current
            // quantities.
            btn_Menu.setEnabled(true);
            MyAppl.blokPanel = false;
            refreshKolvo();
        }
    }

    /**
     * Writes order quantities onto all 30 buttons; the slot whose number equals findCod is then
     * animated and tapped once, and findCod goes back to 0 so this happens only once.
     */
    public class ZakazBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            reqrKol = intent.getIntegerArrayListExtra("EXTRA_DATA_KOL");
            reqrCod = intent.getIntegerArrayListExtra("EXTRA_DATA_COD");
            reqrMsg = intent.getStringArrayListExtra("EXTRA_DATA_MSG");

            int i;
            // Without order data every button shows quantity 0 and no message.
            if(reqrCod == null) for(i = 1; i <= 30; i++) {
                fr_btn[i] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(i));
                fr_btn[i].setKolvo(0, null);
                if(i == findCod) {
                    fr_btn[i].startAnimFrg();
                    fr_btn[i].onClick(null);
                    findCod = 0;
                }
            } else {
                int count = reqrCod.size();
                for(i = 1; i <= 30; i++) {
                    fr_btn[i] = (MyFragment) fm.findFragmentByTag("FRGM_" + String.valueOf(i));
                    Integer cod =fr_btn[i].getCod();
                    Integer kol = 0;
                    String msg = null;
                    // Quantities of all order lines with the button's code are summed and the
                    // message of the last such line wins, e.g. lines (7, 2, 'a') and (7, 1, 'b')
                    // give kol 3 and msg 'b'; a button whose code matches no line shows 0.
                    for (int n = 0; n < count ; n++){
                        if(reqrCod.get(n).equals(cod)) {
                            kol = kol + reqrKol.get(n);
                            msg = reqrMsg.get(n);
                        }
                    }
                    fr_btn[i].setKolvo(kol, msg);
                    if(i == findCod) {
                        fr_btn[i].startAnimFrg();
                        fr_btn[i].onClick(null);
                        findCod = 0;
                    }
                }
            }
        }

    }

    public class FindBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("EXTRA_OUT");
            // On success stores the four result lists; a null EXTRA_DATA5 means nothing was found
            // and shows a long toast, otherwise that text is put in the list dialog's title.
            if(result == null) {
                findId = intent.getIntegerArrayListExtra("EXTRA_DATA1");
                findName = intent.getStringArrayListExtra("EXTRA_DATA2");
                findPnl =  intent.getIntegerArrayListExtra("EXTRA_DATA3");
                findLvl =  intent.getIntegerArrayListExtra("EXTRA_DATA4");
                String str =  intent.getStringExtra("EXTRA_DATA5");
                if(str==null) Toast.makeText(context, getString(R.string.find_is_null), Toast.LENGTH_LONG).show();
                else displayFindListDialog(str);
            } else {
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
            }
            loader.setVisibility(View.INVISIBLE);
        }
    }
}
