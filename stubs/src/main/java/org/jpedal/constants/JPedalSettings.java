package org.jpedal.constants;

/** Stand-in for JPedal (a commercial PDF viewer library, not served by any registry): the names of its settings. */
public class JPedalSettings {
    public static final Integer IGNORE_FORMS_ON_PRINT = 1;
    public static final Integer IMAGE_HIRES = 2;
    public static final Integer EXTRACT_AT_BEST_QUALITY_MAXSCALING = 3;
    public static final Integer EXTRACT_AT_PAGE_SIZE = 4;
    public static final Integer PAGE_SIZE_OVERRIDES_IMAGE = 5;
}
