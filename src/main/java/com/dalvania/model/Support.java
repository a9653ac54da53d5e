/*
 * One support ticket or message: id, type, status, creation time, description, an is_admin flag
 * and a body, all strings. Only id, created_at, is_admin and body have setters, so a caller can
 * build an outgoing message. type, status and description can only be read here.
 */
package com.dalvania.model;

public class Support {

    private String id;
    private String type;
    private String status;
    private String created_at;
    private String description;
    private String is_admin;
    private String body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getDescription() {
        return description;
    }

    public String getIs_admin() {
        return is_admin;
    }

    public void setIs_admin(String is_admin) {
        this.is_admin = is_admin;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
