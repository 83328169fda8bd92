/*
 * Shows one menu item as a button with its name, price, step label, ordered quantity and message,
 * and reports every quantity change to the host activity through FrgChangeKol, which onAttach
 * requires the host to implement. A tap adds one step, and a long press opens KeyActivity with the
 * item packed into a KeyDialog, whose result is merged back in onActivityResult. Quantities are
 * integers in thousandths, so 1000 is one unit. setNominal, setKolvo, clearMsg and setNull write
 * to views, so they need onCreateView to have run first.
 */
package ua.od.restretail.restaurant;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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

public class MyFragment extends Fragment implements View.OnClickListener, 
													View.OnLongClickListener{

	private FrameLayout frm_Frgm;
	private Button but_Tov;
	private TextView txt_Kol;
	private TextView txt_KolUp;
	private TextView txt_Price;
	private TextView txt_Msg;
	/**
	 * Ordered quantity in thousandths, for example 2500 for two and a half units.
	 */
	public Integer kolvo = 0;
	public Integer cod = 0;
	/**
	 * Step added per tap, in thousandths; 0 means a step of 1000.
	 */
	public Integer kolUp = 0;
	public String price = null;
	public String kolUpStr = null;
	public String nominal = null;
	public String mesg = null;
	/**
	 * Once set to true, only setNull sets it back to false, so a fractional step or quantity keeps
	 * two-decimal display for this slot.
	 */
	public Boolean format = false;		//флаг формата вывода float
	/**
	 * Button text size in px, captured once so that the reduced size is always derived from the
	 * base size and never shrinks again on later calls.
	 */
	float font;
	
	Animation anim_rot;
	Animation anim_del;
	Animation anim_kol;
	Animation anim_clk;

	public static final String 	INTENTKEY_INFO = "ua.od.restretail.restaurant.intentKey_info";
	private FrgChangeKol myFrgChangeKol;	//Коллбэк
	/**
	 * Request code passed to startActivityForResult when KeyActivity is opened.
	 */
	private static final int SHOW_KEYACTIV=3;

	/**
	 * kol is the change just applied, not the new total: a tap passes the step, and a dialog
	 * result passes its own value, which is negative for a deletion.
	 */
	public interface FrgChangeKol {
		void changeKolvo(Integer cod, String name, Integer kol, String price, String msg, Integer kolUp);
    }
	
	public View onCreateView(LayoutInflater inflater, 
							 ViewGroup container,
							 Bundle savedInstanceState) { 
		View myFragmentView;
		myFragmentView = inflater.inflate(R.layout.fragment_button, 
                						  container, false);	

		frm_Frgm = (FrameLayout) myFragmentView.findViewById(R.id.frmFrgmnt);
		but_Tov = (Button)myFragmentView.findViewById(R.id.btnTovarName);
		txt_Kol = (TextView)myFragmentView.findViewById(R.id.lblKol);
		txt_Price = (TextView)myFragmentView.findViewById(R.id.lblPrice);
		txt_KolUp = (TextView)myFragmentView.findViewById(R.id.lblKolUp);
		txt_Msg = (TextView)myFragmentView.findViewById(R.id.lblMsg);
		
		but_Tov.setOnClickListener(this); 
		but_Tov.setLongClickable(true);
		but_Tov.setOnLongClickListener(this);

		font = but_Tov.getTextSize();

		anim_rot = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fragment);	//полет блюда
		anim_kol = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_kolvo);		//кол-во блюд
		anim_del = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_delete);		//удаление блюда
		anim_clk = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);		//зажатие блюда

		// Re-applies the item the fragment already holds when its view is re-created; with no name
		// the button stays disabled, so an empty slot ignores taps.
		if (nominal != null) {
			but_Tov.setEnabled(true);
			but_Tov.setText(nominal);
			txt_Price.setText(price);
			txt_KolUp.setText(kolUpStr);
			// Names of 24 or more characters get the base size divided by 1.2, for example 30 px
			// becomes 25 px.
			if (nominal.length()>=24) { // Длинное название - уменьшаем шрифт
				but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(font / 1.2));
			} else {
				but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
			}
		} else {
			but_Tov.setEnabled(false);
		}
		
		return myFragmentView;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	try {      
		myFrgChangeKol = (FrgChangeKol)activity;      
		} catch (ClassCastException e) {        
			throw new ClassCastException(activity.toString() 
									+ " must implement interfase 'FrgChangeSum'");      
		}
	}

	@Override
	public boolean onLongClick(View v) {

		KeyDialog keyDialog = new KeyDialog(cod, nominal, price, 0, false, mesg, kolUp);
		
		Intent intentKey = new Intent(getActivity(), KeyActivity.class);
		intentKey.putExtra(INTENTKEY_INFO, keyDialog);	//передаю информацию по фрагменту 
		startActivityForResult(intentKey, SHOW_KEYACTIV);

		return true;
	}

	@Override
	public void onClick(View v) {

		// With a step of 0, a tap adds 1000, so 0 becomes 1000 and shows "1". With a step of 500,
		// a tap adds 500, and since format is then true it shows "0.50".
		int kol = 1000;		//добавленное кол-во (для отправки в коллбэк)

		if (kolUp == 0) {	//Если кратность повышения = 0
			kolvo += 1000;
		} else {
			kolvo += kolUp;
			kol = kolUp;
		}
		refresh();

		// A null view means a call from code, which gets only the quantity animation.
		if (v != null) {								//Анимация нажатия только при вызове от кнопки
			frm_Frgm.startAnimation(anim_clk);
		}
		txt_Kol.startAnimation(anim_kol);

		myFrgChangeKol.changeKolvo(cod, nominal, kol, price, mesg, kolUp);
	}


	public void setNominal(String name, String price, Integer cod, Integer kolUp) {
		this.nominal = name;
		this.price = price;
		this.cod = cod;
		this.kolUp = kolUp;
		// Builds the step label from thousandths: 2000 gives "X 2", 1500 gives "X 1.500" and 250
		// gives "X 0.250".
		if (kolUp == 0) {										//Если кратность повышения = 0
			kolUpStr = null;
		} else if (kolUp % 1000 == 0) {						//Если кратность повышения целое число
			kolUpStr = "X " + String.valueOf(kolUp / 1000);
		} else {							//Если кратность повышения дробное число
			kolUpStr = "X " + String.valueOf(kolUp / 1000) + "." + String.format("%03d", kolUp % 1000);
			format = true;
		}

		but_Tov.setEnabled(true);
		but_Tov.setText(nominal);
		txt_KolUp.setText(kolUpStr);
		txt_Price.setText(price);
		if (nominal.length()>=24) { // Длинное название - уменьшаем шрифт
			but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(font / 1.2));
		} else {
			but_Tov.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
		}
	}

	//Изменение количества
	public void setKolvo(Integer kol, String msg) {
		this.kolvo = kol;
		if (kol % 1000 > 0) {
			this.format = true;
		}
		this.mesg = msg;

		refresh();
	}

	//Стереть все сообщения на кнопке
	public void clearMsg() {
		this.mesg = null;
		txt_Msg.setText(mesg);
	}

	/**
	 * Returns the slot to its empty state, with the button disabled, ready for setNominal.
	 */
	public void setNull() {

		cod = 0;
		kolvo = 0;
		kolUp = 0;
		kolUpStr = null;
		price = null;
		nominal = null;
		mesg = null;
		format = false;

		txt_Kol.setText("");
		txt_Price.setText("");
		txt_KolUp.setText("");
		txt_Msg.setText("");
		but_Tov.setText("");
		but_Tov.setEnabled(false);
	}

	//Обновляет информацию на экране (кол-во, сообщение)
	private void refresh() {
		// Does nothing while the quantity label is disabled. A zero quantity shows blank,
		// whole-unit mode uses integer division, and decimal mode uses two places in the default
		// locale.
		if (txt_Kol.isEnabled()) {
			if (kolvo == 0) {
				txt_Kol.setText("");
			} else {
				if (!format) {
					txt_Kol.setText(String.valueOf(kolvo / 1000));
				} else {
					txt_Kol.setText(String.format("%.2f", ((float) kolvo / 1000)));
				}
			}
			txt_Msg.setText(mesg);
		}
	}

	//Получение результата из KeyActivity автоматически при возврате из диалога
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			KeyDialog keyDialog = (KeyDialog) data.getSerializableExtra(INTENTKEY_INFO);
			cod = keyDialog.getCodDialog();
			mesg = keyDialog.getMesgDialog();
			if(keyDialog.getFormatDialog()) {
				format = true;
			}
			int kol = keyDialog.getKolDialog();
			if (kol < 0) {
				kolvo = 0;
				frm_Frgm.startAnimation(anim_del);	//Анимация удаления
			} else {
				kolvo += kol;
			}
			txt_Kol.startAnimation(anim_kol);
			myFrgChangeKol.changeKolvo(cod, nominal,kol,price, mesg, kolUp);
			refresh();
		}
	}


	public Integer getCod() {
		return cod;
	}


	/**
	 * Plays the flying-dish animation on the whole item frame when called from outside.
	 */
	public void startAnimFrg() {
		frm_Frgm.startAnimation(anim_rot);
	}
	
}
