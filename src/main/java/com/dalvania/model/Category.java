/*
 * Category data read mostly through getters; only type and catPos have setters, and catPos stays 0
 * until set.
 */
package com.dalvania.model;

public class Category {

    /**
     * Id, name and image have no setters, so they are filled only by reflection, such as Gson
     * deserialization.
     */
    private String category_id;
    private String category_name;
    private String cat_image;
    private String type;
    private int catPos;

    public String getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getCat_image() {
        return cat_image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCatPos() {
        return catPos;
    }

    public void setCatPos(int catPos) {
        this.catPos = catPos;
    }
}
