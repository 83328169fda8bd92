/*
 * Serializable value object that carries one item's code, name, price, quantity, decimal flag,
 * message and multiplier through an intent extra between KeyActivity and its caller. The
 * constructor sets every field, and only getters follow.
 */
package ua.od.restretail.restaurant;

import java.io.Serializable;

public class KeyDialog implements Serializable {

	  private static final long serialVersionUID = 1L;
	  private Integer cod = 0;
	  private Integer kolvo = 0;
	  private String price = null;
	  private String nominal = null;
	  private String mesg = null;
	  private Boolean format = false;
	  private Integer kolUp = 0;

	  /**
	   * Argument order is code, name, price, quantity, flag, message, multiplier; KeyActivity
	   * passes the quantity and multiplier in thousandths.
	   */
	  public KeyDialog(Integer cod, String nom, String price, Integer kol, Boolean format, String mesg, Integer kolUp) {
		  this.cod = cod;
	      this.kolvo = kol;
		  this.nominal = nom;
	      this.price = price;
	      this.mesg = mesg;
	      this.format = format;
	      this.kolUp = kolUp;
	  }
	
	  public Integer getCodDialog() {
			return cod;
		}
	  	
	  public Integer getKolDialog() {
			return kolvo;
		}
	  	
	  public String getPriceDialog() {
			return price;
		}
	  	
	  public String getNameDialog() {
			return nominal;
	  }
	  
	  public Boolean getFormatDialog() {
			return format;
	  }
	  
	  public String getMesgDialog() {
			return mesg;
  }
	  
	  public Integer getKolUpDialog() {
			return kolUp;
  }
}
