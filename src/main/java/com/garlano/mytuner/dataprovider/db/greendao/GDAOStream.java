package com.garlano.mytuner.dataprovider.db.greendao;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END

/**
 * Entity mapped to table "stream".
 */
public class GDAOStream implements java.io.Serializable {

    private Long id;
    private Long radio;
    private String url;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public GDAOStream() {
    }

    public GDAOStream(Long id) {
        this.id = id;
    }

    public GDAOStream(Long id, Long radio, String url) {
        this.id = id;
        this.radio = radio;
        this.url = url;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * Stream URLs are stored plainly, so this returns the stored URL.
     */
    public String deObfuscate() {
        return url;
    }
    // KEEP METHODS END

}
