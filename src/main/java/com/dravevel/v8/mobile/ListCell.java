package com.dravevel.v8.mobile;

/**
 * A row of the scan list: a chip, an error (a label without a chip) or a section header (only a
 * date).
 */
public class ListCell {
    private String label;
    private String date;
    Transponder transponder;

    public ListCell(String label, String date, Transponder transponder) {
        this.label = label;
        this.date = date;
        this.transponder = transponder;
    }

    public String getLabel() {
        return label;
    }

    public String getDate() {
        return date;
    }

    /**
     * A section header has no chip either, so check isSectionHeader before isError.
     */
    public boolean isError() {
        return transponder == null;
    }

    public boolean isSectionHeader() {
        return label == null;
    }
}
