/*
 * Describes one tree species from a reference library: an integer species id, family, scientific
 * name, common names in three languages, growth and form traits, and a set of use categories. Each
 * field has a getter and setter pair that stores or returns it as is. The int id reads 0 until
 * set, and every String reads null until set.
 */
package com.mivivan.pcmc.pcmcsurveyapp.domain;

public class TreeLibrary {

    /**
     * Most accessor names follow the field names, but several do not: color is reached through
     * getTColor, useofTree through getUsetree, and treespid through getTreeSpid.
     */
    private int treespid;
    private String family;
    private String scient;
    private String comeng;
    private String commar;
    private String comhin;
    private String habit;
    private String origin;
    private String iucn;
    private String crown;
    private String pollution;
    private String density;
    private String growth;
    private String season;
    private String color;
    private String type;
    private String usewood;
    private String usecom;
    private String usemed;
    private String useedi;
    private String author;
    private String treeClass;
    private String useofTree;
    private String natCapacity;
    private String ecologicalUse;
    private String economicalUse;
    private String aestheticUse;
    private String religiousUse;
    private String socialUse;

    public int getTreeSpid() {
        return treespid;
    }

    /**
     * The parameter treeSpId differs from the field treespid in case, so they are two different
     * variables and the assignment reaches the field.
     */
    public void setTreeSpid(int treeSpId) {
        this.treespid = treeSpId;
    }

    public String getFamily() {
        return family;
    }

    /**
     * Setters such as this one take a capitalized parameter, so this is not strictly needed, but
     * it makes the target explicit.
     */
    public void setFamily(String Family) {
        this.family = Family;
    }

    public String getScient() {
        return scient;
    }

    public void setScient(String Scient) {
        this.scient = Scient;
    }

    public String getComeng() {
        return comeng;
    }

    public void setComeng(String Comeng) {
        this.comeng = Comeng;
    }

    public String getCommar() {
        return commar;
    }

    public void setCommar(String Commar) {
        this.commar = Commar;
    }

    public String getComhin() {
        return comhin;
    }

    public void setComhin(String Comhin) {
        this.comhin = Comhin;
    }

    public String getHabit() {
        return habit;
    }

    public void setHabit(String Habit) {
        this.habit = Habit;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String Origin) {
        this.origin = Origin;
    }

    public String getIucn() {
        return iucn;
    }

    public void setIucn(String iucn) {
        this.iucn = iucn;
    }

    public String getCrown() {
        return crown;
    }

    public void setCrown(String Crown) {
        this.crown = Crown;
    }

    public String getPollution() {
        return pollution;
    }

    public void setPollution(String Pollution) {
        this.pollution = Pollution;
    }

    public String getDensity() {
        return density;
    }

    public void setDensity(String Density) {
        this.density = Density;
    }

    public String getGrowth() {
        return growth;
    }

    public void setGrowth(String Growth) {
        this.growth = Growth;
    }

    public String getSeason() {
        return season;
    }

    /**
     * Here the parameter has the field's exact name, so this.season is required; without it the
     * field would remain null.
     */
    public void setSeason(String season) {
        this.season = season;
    }

    public String getTColor() {
        return color;
    }

    /**
     * This stores into the color field despite the TColor accessor name.
     */
    public void setTColor(String color) {
        this.color = color;
    }

    public String getType() {
        return type;
    }

    public void setType(String Type) {
        this.type = Type;
    }

    public String getUsewood() {
        return usewood;
    }

    public void setUsewood(String Usewood) {
        this.usewood = Usewood;
    }

    public String getUsecom() {
        return usecom;
    }

    public void setUsecom(String Usecom) {
        this.usecom = Usecom;
    }

    public String getUsemed() {
        return usemed;
    }

    public void setUsemed(String Usemed) {
        this.usemed = Usemed;
    }

    public String getUseedi() {
        return useedi;
    }

    public void setUseedi(String Useedi) {
        this.useedi = Useedi;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String Author) {
        this.author = Author;
    }

    /**
     * treeClass and useofTree sit apart from the usewood, usecom, usemed and useedi group and from
     * the five trailing use fields; each is a separate string, and this class does not link them.
     */
    public String getTreeClass() {
        return treeClass;
    }
    public void setTreeClass(String treeClass) {
        this.treeClass = treeClass;
    }

    public String getUsetree() {
        return useofTree;
    }
    public void setUsetree(String useofTree) {
        this.useofTree = useofTree;
    }
    /**
     * The trailing members use a lower-case letter after get and set, as in getnatCapacity and
     * setecologicalUse, and callers must match these names exactly.
     */
    public String getnatCapacity() {
        return natCapacity;
    }
    public void setnatCapacity(String natCapacity) {
        this.natCapacity = natCapacity;
    }
    public String getecologicalUse() {
        return ecologicalUse;
    }
    public void setecologicalUse(String ecologicalUse) {
        this.ecologicalUse = ecologicalUse;
    }
    public String geteconomicalUse() {
        return economicalUse;
    }
    public void seteconomicalUse(String economicalUse) {
        this.economicalUse = economicalUse;
    }
    public String getaestheticUse() {
        return aestheticUse;
    }
    public void setaestheticUse(String aestheticUse) {
        this.aestheticUse = aestheticUse;
    }
    public String getreligiousUse() {
        return religiousUse;
    }
    public void setreligiousUse(String religiousUse) {
        this.religiousUse = religiousUse;
    }
    public String getsocialUse() {
        return socialUse;
    }
    public void setsocialUse(String socialUse) {
        this.socialUse = socialUse;
    }
}
