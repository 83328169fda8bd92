/*
 * Carries one bill between activities as an intent extra. The constructor takes the header values,
 * setMapDialog adds the item rows, and KassaActivity reads both back through the getters.
 */
package ua.od.restretail.restaurant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class KassaDialog implements Serializable {
  
	private static final long serialVersionUID = 1L;

	private Integer  ter = 0;
    private Integer  num = 0;
    private String   sum = null;
    private Integer  stl = 0;
	private Integer  akt = 0;
	private String   stat = null;
	private String   skid = null;
	private String   dat = null;
	
	/**
	 * Starts as an empty list, so getMapDialog returns a non-null list unless setMapDialog was
	 * given null.
	 */
	private ArrayList<HashMap<String, String>>  zakazList = new ArrayList<HashMap<String, String>>();
    //Constructor
    public KassaDialog(Integer ter, Integer num,  String sum, Integer stl, Integer akt, String stat, String skid, String dat) {
         this.ter = ter;
         this.num = num;
         this.sum = sum;
         this.stl = stl;
         this.akt = akt;
         this.stat = stat;
         this.skid = skid;
         this.dat = dat;
    }
    /**
     * Keeps the given list itself rather than a copy, so later changes by the caller show up here
     * until the object is serialized.
     */
    public void setMapDialog(ArrayList<HashMap<String, String>> zakazList){
    	this.zakazList = zakazList;
    }   
    public Integer getTerDialog(){
   	 return this.ter;
   }
    public Integer getNumDialog(){
   	 return this.num;
   }
    public String getSumDialog(){
      	 return this.sum;
   }
    public Integer getStlDialog(){
      	 return this.stl;
   }
    public Integer getAktDialog(){
      	 return this.akt;
   }
    public String getStatDialog(){
     	 return this.stat;
   }
    public String getSkidDialog(){
     	 return this.skid;
   }
    public String getDatDialog(){
     	 return this.dat;
   }
    public ArrayList<HashMap<String, String>>  getMapDialog(){
 	   	return zakazList;
  }
}
