/*
 * Holds one captured image from a 3D segmentation together with its name, comments, capture type
 * and a flag saying whether it is inserted into the report, and converts it to and from a JSON
 * object. toJson writes five properties, encoding the image to a string with ImgProc.bi2str;
 * fromJson reads back whichever of those keys are present and decodes the image with
 * ImgProc.str2bi.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;

import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Seg3DCaptured {

    public enum CaptureType{
        automatic,
        userappended
    }
    
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    
    protected CaptureType type;
    protected BufferedImage captured;
    protected String name;
    protected String comments;
    /**
     * Starts false; ReportMaker3D turns only captures with this set into report images.
     */
    protected boolean inserted=false;
        
    //getter/setter
    public CaptureType getType() {
        return type;
    }

    public void setType(CaptureType type) {
        this.type = type;
    }

    public BufferedImage getCaptured() {
        return captured;
    }

    public void setCaptured(BufferedImage captured) {
        this.captured = captured;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isInserted() {
        return inserted;
    }

    public void setInserted(boolean inserted) {
        this.inserted = inserted;
    }
    
    /**
     * Name and Comments are written as JSON null when unset; the type must be set, because its
     * name is taken with toString.
     */
    public JsonObject toJson(){
        JsonObject object = new JsonObject();
        object.addProperty("Name", getName());
        object.addProperty("Type", getType().toString());
        object.addProperty("Captured", ImgProc.bi2str(getCaptured()));
        object.addProperty("Comments", getComments());
        object.addProperty("Inserted", isInserted());
        return object;
    }
    
    /**
     * Returns false only for null input. Keys missing from the object leave the current field
     * values unchanged, so a partial object updates only the fields it carries.
     */
    public boolean fromJson(JsonObject data){
        if(data == null){
            log.trace("Seg3DCaptured fromJson : JsonObject is null");
            return false;
        }
        
        // A name or comment never set is saved as JSON null and read back as null.
        if (data.has("Name")) {
            String name = data.get("Name").isJsonNull() ? null : data.get("Name").getAsString();
            setName(name);
        }
        
        if (data.has("Type")) {
            // Quotes are removed before valueOf, which throws IllegalArgumentException for a name
            // that is neither automatic nor userappended.
            CaptureType capturetype = CaptureType.valueOf(data.get("Type").getAsString().replace("\"", ""));
            setType(capturetype);
        }
        
        if (data.has("Captured")) {
            String biData = data.get("Captured").getAsString();
            // Only one surrounding quote is stripped from each end, so the encoded image data
            // inside is left as is. Name and Comments keep their text as saved.
            if(biData.startsWith("\"")) biData = biData.substring(1);
            if(biData.endsWith("\"")) biData = biData.substring(0, biData.length() - 1);
            
            BufferedImage bi = ImgProc.str2bi(biData);
            setCaptured(bi);
        }
        
        if (data.has("Comments")) {
            String cmt = data.get("Comments").isJsonNull() ? null : data.get("Comments").getAsString();
            setComments(cmt);
        }
        
        if (data.has("Inserted")) {
            boolean inserted = data.get("Inserted").getAsBoolean();
            setInserted(inserted);
        }
        
        return true;
    }
}
