/*
 * Holds the page texts that SpecialCashTaskLayout shows: the activity name, the title line, and
 * one tip each for the download, install and play states. The field names, underscores included,
 * are the JSON keys when a Gson-based parse such as JSONPaser.parseObject fills the bean. Unset
 * texts stay null, which TextView.setText shows as empty.
 */
package com.elvenor.advlib.__remote__.ui.incite.specialcashtask;

/** 页面提示文案，可由 intent 的 tips（JSON）给出 */
public class TipBean {
    private String active_name;
    private String pkgname;
    private String title_tip;
    private String download_tip;
    private String install_tip;
    private String play_tip;
    private String active_name2;

    public String getActive_name() {
        return active_name;
    }

    public void setActive_name(String active_name) {
        this.active_name = active_name;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public String getTitle_tip() {
        return title_tip;
    }

    public void setTitle_tip(String title_tip) {
        this.title_tip = title_tip;
    }

    public String getDownload_tip() {
        return download_tip;
    }

    public void setDownload_tip(String download_tip) {
        this.download_tip = download_tip;
    }

    public String getInstall_tip() {
        return install_tip;
    }

    public void setInstall_tip(String install_tip) {
        this.install_tip = install_tip;
    }

    public String getPlay_tip() {
        return play_tip;
    }

    public void setPlay_tip(String play_tip) {
        this.play_tip = play_tip;
    }

    public String getActive_name2() {
        return active_name2;
    }

    public void setActive_name2(String active_name2) {
        this.active_name2 = active_name2;
    }
}
