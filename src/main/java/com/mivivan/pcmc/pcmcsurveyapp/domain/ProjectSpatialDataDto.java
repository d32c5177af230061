package com.mivivan.pcmc.pcmcsurveyapp.domain;

/** A downloaded ward; DownloadService only counts them. */
public class ProjectSpatialDataDto {
}
