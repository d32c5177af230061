/*
 * Holds one surveyed tree's record as plain text: location and ward details, species names in
 * three languages, measurements, condition, ownership, coordinates, dates and a photo id, plus an
 * Android View reference. Every value is a String set and read through matching accessors, with no
 * parsing or checking. Fields stay null until set, and numeric values such as girth or latitude
 * are stored exactly as given.
 */
package com.mivivan.pcmc.pcmcsurveyapp.domain;

import android.view.View;

public class Attribute {

    /**
     * Fields start with a capital letter, so a setter whose parameter differs only in that first
     * letter can assign without this; where the parameter has the field's exact spelling, as in
     * setOfficername, the this prefix is what makes the assignment reach the field.
     */
    private String Treeid;
    private String Zoneno;
    private String Wardno;
    private String Officername;
    private String Address;
    private String Building;
    private String Street;
    private String Locality;
    private String Landmark;
    private String Treeclass;
    private String Treefamily;
    private String ScientName;
    private String CommonEng;
    private String CommonMar;
    private String CommonHin;
    private String Girth;
    private String Height;
    private String Diameter;
    private String PlotArea;
    private String SurveyNo;
    private String ScopePlant;
    private String TCondition;
    private String Ownership;
    private String Category;
    private String Capacity;
    private String Treeuse;
    private String Remark;
    private String Comments;
    private String Latitude;
    private String Longitude;
    private String SurveyDate;
    private String CurrentDate;
    private String PhotoId;
    private String LandOwner;
    /**
     * The only member that is not text; it keeps a reference to a view object alongside the data.
     */
    private View view;

    public String getTreeid() {
        return Treeid;
    }

    public void setTreeid(String treeid) {
        // This assigns the field because Java names are case-sensitive: Treeid and treeid are
        // different variables, and renaming the parameter to Treeid would turn this into a
        // self-assignment that leaves the field null.
        Treeid = treeid;
    }

    public String getZoneno() {
        return Zoneno;
    }

    public void setZoneno(String mZoneno) {
        this.Zoneno = mZoneno;
    }

    public String getWardno() {
        return Wardno;
    }

    public void setWardno(String mWardno) {
        this.Wardno = mWardno;
    }

    public String getOfficername() {
        return Officername;
    }

    public void setOfficername(String Officername) {
        // The parameter shadows the field here, so dropping this would assign the parameter to
        // itself.
        this.Officername = Officername;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String Address) {
        this.Address = Address;
    }

    public String getBuilding() {
        return Building;
    }

    public void setBuilding(String Building) {
        this.Building = Building;
    }

    public String getStreet() {
        return Street;
    }

    public void setStreet(String Street) {
        this.Street = Street;
    }


    public String getLocality() {
        return Locality;
    }

    public void setLocality(String Locality) {
        this.Locality = Locality;
    }

    public String getLandmark() {
        return Landmark;
    }

    public void setLandmark(String Landmark) {
        this.Landmark = Landmark;
    }

    public String getTreeclass() {
        return Treeclass;
    }

    public void setTreeclass(String treeclass) {
        Treeclass = treeclass;
    }

    public String getTreefamily() {
        return Treefamily;
    }

    public void setTreefamily(String treefamily) {
        Treefamily = treefamily;
    }

    public String getScientName() {
        return ScientName;
    }

    public void setScientName(String scientName) {
        ScientName = scientName;
    }

    public String getCommonEng() {
        return CommonEng;
    }

    public void setCommonEng(String commonEng) {
        CommonEng = commonEng;
    }
    public String getCommonMar() {
        return CommonMar;
    } 
    public void setCommonMar(String commonMar) {
        CommonMar = commonMar;
    } 

    public String getCommonHin() {
        return CommonHin;
    }

    public void setCommonHin(String commonHin) {
        CommonHin = commonHin;
    }



    /**
     * Girth, Height and Diameter carry no unit or numeric type; the string is stored unchanged.
     */
    public String getGirth() {
        return Girth;
    }

    public void setGirth(String girth) {
        Girth = girth;
    }

    public String getHeight() {
        return Height;
    }

    public void setHeight(String height) {
        Height = height;
    }

    public String getDiameter() {
        return Diameter;
    }

    public void setDiameter(String diameter) {
        Diameter = diameter;
    }

    public String getPlotArea() {
        return PlotArea;
    }

    public void setPlotArea(String plotArea) {
        PlotArea = plotArea;
    }

    public String getSurveyNo() {
        return SurveyNo;
    }

    public void setSurveyNo(String surveyNo) {
        SurveyNo = surveyNo;
    }

    public String getScopePlant() {
        return ScopePlant;
    }

    public void setScopePlant(String scopePlant) {
        ScopePlant = scopePlant;
    }

    public String getTCondition() {
        return TCondition;
    }

    public void setTCondition(String TCondition) {
        // The TCondition parameter has the field's own spelling, so this is needed to write the
        // field.
        this.TCondition = TCondition;
    }

    public String getOwnership() {
        return Ownership;
    }

    public void setOwnership(String ownership) {
        Ownership = ownership;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public String getCapacity() {
        return Capacity;
    }

    public void setCapacity(String capacity) {
        Capacity = capacity;
    }

    public String getTreeuse() {
        return Treeuse;
    }

    public void setTreeuse(String treeuse) {
        Treeuse = treeuse;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getComments() {
        return Comments;
    }

    public void setComments(String comments) {
        Comments = comments;
    }

    public String getLatitude() {
        return Latitude;
    }

    /**
     * Coordinates are text too, so a caller must convert them before doing any arithmetic.
     */
    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public String getSurveyDate() {
        return SurveyDate;
    }

    /**
     * Dates are kept as whatever text the caller supplies; no format is enforced here.
     */
    public void setSurveyDate(String SurveyDate) {
        this.SurveyDate = SurveyDate;
    }

    public String getCurrentDate() {
        return CurrentDate;
    }

    public void setCurrentDate(String CurrentDate) {
        this.CurrentDate = CurrentDate;
    }


    /**
     * The accessor is spelled PhotoID while the field is PhotoId; callers must use this
     * capitalized form.
     */
    public String getPhotoID() {
        return PhotoId;
    }

    public void setPhotoID(String photoId) {
        PhotoId = photoId;
    }

    /**
     * Likewise, getLandowner and setLandowner use a lower-case o although the field is LandOwner.
     */
    public String getLandowner() {
        return LandOwner;
    }

    public void setLandowner(String landOwner) {
        LandOwner = landOwner;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setView(String[] valueView) {
    }
}
