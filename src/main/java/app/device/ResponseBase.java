/*
 * Abstract base that holds a response's numeric code, label and name, set by callers through the
 * public setters.
 */
package app.device;

public abstract class ResponseBase {

    private int code;
    private String label;
    private String name;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setName(String name){
        this.name = name;
    }

}
