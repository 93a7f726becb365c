/*
 * Result holder for category operations, combining a success flag, an error message, an id and an
 * optional category. The String constructor describes a failure, and the int constructor describes
 * a success that carries an id.
 */
package at.letto.database.service;

import at.letto.data.dto.category.InterfaceCategory;

public class CategoryServiceInfo {

    /**
     * These defaults (empty message, id -1, not successful) stay in place unless a constructor or
     * setter changes them.
     */
    private String errMsg ="";
    private int id = -1;
    private boolean success = false;
    private InterfaceCategory category;

    public CategoryServiceInfo(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Only this constructor, the full one and setSuccess turn success on; the id it carries is
     * chosen by the caller.
     */
    public CategoryServiceInfo(int id) {
        this.id = id;
        success = true;
    }

    public String getErrMsg() { return errMsg; }
    public int getId() { return id; }
    public boolean isSuccess() { return success; }
    public InterfaceCategory getCategory() { return category; }

    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
    public void setId(int id) { this.id = id; }
    public void setSuccess(boolean success) { this.success = success; }
    public void setCategory(InterfaceCategory category) { this.category = category; }

    public CategoryServiceInfo() { }

    public CategoryServiceInfo(String errMsg, int id, boolean success, InterfaceCategory category) {
        this.errMsg = errMsg;
        this.id = id;
        this.success = success;
        this.category = category;
    }
}
