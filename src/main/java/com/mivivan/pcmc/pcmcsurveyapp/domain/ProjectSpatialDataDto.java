package com.mivivan.pcmc.pcmcsurveyapp.domain;

public class ProjectSpatialDataDto {
    private String zoneNo;
    private String wardNo;

    public String getZoneNo() {
        return zoneNo;
    }

    public void setZoneNo(String zoneNo) {
        this.zoneNo = zoneNo;
    }

    public String getWardNo() {
        return wardNo;
    }

    public void setWardNo(String wardNo) {
        this.wardNo = wardNo;
    }
}
