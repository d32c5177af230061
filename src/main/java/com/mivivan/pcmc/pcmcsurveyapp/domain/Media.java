/*
 * Carries one media item tied to a survey feature: its numeric id, file path, type, owning feature
 * id, two attribute ids, photo and tree ids and an upload date, all set and read through plain
 * accessors.
 */
package com.mivivan.pcmc.pcmcsurveyapp.domain;

public class Media {
    /**
     * mediaId is a primitive int and reads 0 until set, while featureId is a boxed Long that stays
     * null until set, so unboxing it before it is set would throw.
     */
    private int mediaId;
    private String mediaPath;
    private String mediaType;
    private Long featureId;
    private String attribid_1;
    private String attribid_2;
    private String photoid;
    private String treeid;
    private String uploaddate;

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int MediaId) {
        mediaId = MediaId;
    }

    public Long getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Long FeatureId) {
        featureId = FeatureId;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String MediaPath) {
        mediaPath = MediaPath;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String MediaType) {
        mediaType = MediaType;
    }

    public String getAttribid_1() {
        return attribid_1;
    }

    public void setAttribid_1(String attribid_1) {
        this.attribid_1 = attribid_1;
    }

    public String getAttribid_2() {
        return attribid_2;
    }

    public void setAttribid_2(String attribid_2) {
        this.attribid_2 = attribid_2;
    }

    /**
     * The accessors for photoid, treeid and uploaddate add underscores, as in getPhoto_id,
     * getTree_id and getUpload_date.
     */
    public String getPhoto_id() {
        return photoid;
    }

    public void setPhoto_id(String photoid) {
        this.photoid = photoid;
    }

    public String getTree_id() {
        return treeid;
    }

    public void setTree_id(String treeid) {
        this.treeid = treeid;
    }

    public String getUpload_date() {
        return uploaddate;
    }

    public void setUpload_date(String uploaddate) {
        this.uploaddate = uploaddate;
    }

}
