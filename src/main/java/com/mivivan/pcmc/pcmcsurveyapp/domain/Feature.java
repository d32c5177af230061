/*
 * Plain mutable holder pairing a Long feature id with a String tree id; both start null and change
 * only through their setters.
 */
package com.mivivan.pcmc.pcmcsurveyapp.domain;

public class Feature {
    private Long featureid;
    private String treeid;

    public Long getFeatureid() {
        return featureid;
    }

    public void setFeatureid(Long featureid) {
        this.featureid = featureid;
    }

    public String getTreeid() {
        return treeid;
    }

    public void setTreeid(String treeid) {
        this.treeid = treeid;
    }
}
