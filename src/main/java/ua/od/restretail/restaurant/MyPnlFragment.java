/*
 * Shows one menu panel as a button with a level label and asks the host activity, through
 * FrgChangePanel, to switch panel or level when it is tapped. setNominal stores the caption, panel
 * number and level and styles the views, and onCreateView applies the same stored values when the
 * view is built again. A tap on the current panel (MyAppl.panel) moves to the next level, a tap on
 * another panel opens it at level 1, and a long tap moves one level back, with levels wrapping
 * within 1 to 3. Each request sets MyAppl.blokPanel, and no tap is handled while it is true.
 */
package ua.od.restretail.restaurant;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MyPnlFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    public String nominal = null; // номинал
    private TextView txt_Lvl;
    private int level;
    private int panel;
    Animation anim_clk;
    float font;

    private FrameLayout frm_Frgm;

    private Button but_Tov;

    private FrgChangePanel myFrgChangePanel;

    public interface FrgChangePanel {
        public void changefrgmPanel(int panel, int level);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FrgChangePanel; otherwise attaching fails with a
        // ClassCastException naming the activity.
        try { myFrgChangePanel = (FrgChangePanel) activity; }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+ " must implement interfase 'FrgChangePanel'");
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Create the view for this fragment
        View myFragmentView = inflater.inflate(R.layout.fragment_panel, container, false);
        frm_Frgm    = (FrameLayout)myFragmentView.findViewById(R.id.frmFrgPan);

        but_Tov   = (Button)myFragmentView.findViewById(R.id.btnPanelName);
        but_Tov.setOnClickListener(this);
        but_Tov.setLongClickable(true);
        but_Tov.setOnLongClickListener(this);

        txt_Lvl     = (TextView)myFragmentView.findViewById(R.id.lblLevel);
        // Base text size in pixels from the layout, kept so long captions can be shrunk and short
        // ones restored, e.g. 24 px becomes 20 px.
        font = but_Tov.getTextSize();
        anim_clk = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);

        // Reapplies values stored by an earlier setNominal; a fragment never given a caption keeps
        // the layout defaults.
        if (nominal!= null) {
            but_Tov.setText(nominal);
            txt_Lvl.setText(String.valueOf(level));
            if (panel==MyAppl.panel) {
                but_Tov.setTextColor(Color.BLUE);
                txt_Lvl.setVisibility(View.VISIBLE);
            }
            else {
                but_Tov.setTextColor(Color.BLACK);
                txt_Lvl.setVisibility(View.INVISIBLE);
            }
            // Captions of 10 or more characters use the smaller size.
            if (nominal.length() >= 10) but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(font/1.2));
            else but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
        }

        return myFragmentView;
    }

    @Override
    public void onClick(View v) {
        if (!MyAppl.blokPanel) {
            int lvl = 1;
            // Only the panel already shown advances its level; any other panel starts at level 1.
            if (panel == MyAppl.panel)  lvl = getNextLevel(level, 1);
            but_Tov.startAnimation(anim_clk);
            myFrgChangePanel.changefrgmPanel(panel, lvl);
            MyAppl.blokPanel = true;
        }

    }

    @Override
    public boolean onLongClick(View v) {
        if (!MyAppl.blokPanel) {
            but_Tov.startAnimation(anim_clk);
            myFrgChangePanel.changefrgmPanel(panel, getNextLevel(level, -1));
            MyAppl.blokPanel = true;
        }
        return true;
    }

    /**
     * Sets the views directly, so it needs onCreateView to have run first.
     */
    public void setNominal(String nominal, int panel, int level) {
        this.nominal = nominal;
        this.panel = panel;
        this.level = level;
        but_Tov.setText(this.nominal);
        txt_Lvl.setText(String.valueOf(this.level));
        if (panel==MyAppl.panel) {
            but_Tov.setTextColor(Color.BLUE);
            txt_Lvl.setVisibility(View.VISIBLE);
        }
        else {
            but_Tov.setTextColor(Color.BLACK);
            txt_Lvl.setVisibility(View.INVISIBLE);
        }
        if (this.nominal.length() >= 10) but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(font/1.2));
        else but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
    }

    // cycles the level within 1..3
    private int getNextLevel(int level, int step){
        int nextLevel = level + step ;
        // Going past either end wraps by three: 3+1=4 becomes 1, and 1-1=0 becomes 3.
        if ((nextLevel > 3) || (nextLevel < 1)) nextLevel -= step*3;
        return nextLevel;
    }

}
