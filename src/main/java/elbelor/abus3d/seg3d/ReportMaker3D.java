/*
 * Turns a list of 3D mass models into report text items and a breast quadrant diagram, through the
 * hooks of BaseReportMaker. Make stores the report data, masses and study, then calls makeReport.
 * For each mass, AnalyzeData gathers the inserted capture images and the checked descriptors. It
 * then parses the side, clock position and distance from the position string, builds a BI-RADS
 * sentence and adds an item to one of the left, right or error lists, in either the axillary or
 * the breast group. MakeBreastImage picks the diagram views from the current segmentation's view
 * position.
 */
package elbelor.abus3d.seg3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.mod.StudyModel;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.RMItem;
import elbelor.util.EtcUtil;

public class ReportMaker3D extends BaseReportMaker {

    /**
     * Masses handed to Make; AnalyzeData walks them in list order, and each mass's index sets its
     * item key and printed number.
     */
    ObservableList<Mass3DModel> mass3d = null;
    
    /**
     * Always returns true; the three fields must be set before makeReport runs because the
     * overrides below read study, mass3d and the report data from them.
     */
    public Boolean Make(ReportData3D reportData, ObservableList<Mass3DModel> data, StudyModel study){
        this.reportdata = reportData;
        this.mass3d = data;
        this.study = study;
        
        makeReport();
        return true;
    }
    
    @Override
    protected void AnalyzeData() {
        // The first data set of the study's series is passed along with every captured image when
        // building the DicomImage objects below.
        DcmDataSet ds = study.getSis().get1stDs();
        
        for(int i = 0; i < mass3d.size(); i++){
            Mass3DModel dataModel = mass3d.get(i);
            
            //data get
            ArrayList<DicomImage> dcmImgs = new ArrayList<>();
            ObservableList<Seg3DCaptured> captured = dataModel.getCaptured();
            for(Seg3DCaptured cap : captured){
                if(!cap.isInserted()) continue;   //insert된 아이템에 대해서만
                dcmImgs.add(new DicomImage(cap.getCaptured(), ds, null));
            }
            Enums.Nature enumNature = dataModel.getNature();
            Enums.Category enumCategory = dataModel.getModifiableCategory();
            // Each descriptor is taken only when its _B checkbox property is true; otherwise the
            // EMPTY constant of that enum is passed, so unchecked descriptors still reach
            // getBiRadsDescription, but as EMPTY.
            Enums.EchoPattern enumEchoPattern = dataModel.getEcho_pattern_B().get() ? dataModel.getEchoPattern() : Enums.EchoPattern.EMPTY;
            Enums.Shape enumShape = dataModel.getShape_B().get() ? dataModel.getShape() : Enums.Shape.EMPTY;
            Enums.Orientation enumOrientation = dataModel.getOrientation_B().get() ? dataModel.getOrientation() : Enums.Orientation.EMPTY;
            Enums.Margin enumMargin = dataModel.getMargin_B().get() ? dataModel.getMargin() : Enums.Margin.EMPTY;
            Enums.LesionBoundary enumLesionBoundary = dataModel.getLesion_boundary_B().get() ? dataModel.getLesionBoundary() : Enums.LesionBoundary.EMPTY;
            Enums.AcousticPosterior enumAcoustic = dataModel.getAcoustic_posterior_B().get() ? dataModel.getAcousticPosterior(): Enums.AcousticPosterior.EMPTY;
            Enums.Calcification enumCalcification = dataModel.getCalcifications_B().get() ? dataModel.getCalcifications() : Enums.Calcification.EMPTY;
            Enums.LymphNode enumLymphNode = dataModel.getLymph_nodes_B().get() ? dataModel.getLymphNodes() : Enums.LymphNode.EMPTY;
            Enums.Vascularity enumVascularity = dataModel.getVascularity_B().get() ? dataModel.getVascularity() : Enums.Vascularity.EMPTY;
            
            String strPosition = dataModel.getPosition().get();
            String strSize = dataModel.getSizeAsMm_UserDefined().get();
            
            //recalc side
            String lrChar = "";
            // Side comes from the first character of the position, case-insensitively: "L 2-3"
            // gives 1, "r..." gives 2, and an empty position or any other first letter gives 0,
            // which sends the item to the error list.
            if (strPosition.length() > 0) lrChar = strPosition.substring(0, 1);
            int idxLR = 0;
            if (lrChar.toLowerCase().equals("l")) idxLR = 1;//left 
            else if (lrChar.toLowerCase().equals("r")) idxLR = 2;//right 
            else idxLR = 0;//error

            String otherPositionInfo = ""; // X-XX
            double dMassDirectionClock = 0.0, dMassDistance = 0.0;
            try{
                // Skips the side letter and one separator character, then splits on "-": for "L
                // 2-3" the tail "2-3" yields clock 2.0 and distance 3.0 through
                // EtcUtil.safeCastDbl. An empty or one-letter position, or one without "-", throws
                // here; the exception is logged, and clock or distance stay 0.0 unless set before
                // the failure.
                otherPositionInfo = strPosition.substring(2);
                //describe the location of the lesions (clockface and depth from nipple)
                String[] info= otherPositionInfo.split("-");               
                dMassDirectionClock = EtcUtil.safeCastDbl(info[0]);
                dMassDistance = EtcUtil.safeCastDbl(info[1]);
            }
            catch(Exception ex){
                log.trace("string to double : " + ex.getMessage());
                ex.printStackTrace();
            }
            
            List<Enums.SurroundingTissue> listTissue = new ArrayList<>();
            for(Enums.SurroundingTissue tissue : dataModel.getSurroundingTissueFlags()){
                listTissue.add(tissue);
            }

            // The axillary flag selects the ax lists below; scar is true when the raw position
            // text contains "scar" in any case.
            boolean sa_position_chk = mass3d.get(i).getSAArea_B().get();
            boolean ax_position_chk = mass3d.get(i).getAXArea_B().get();
            boolean scar = mass3d.get(i).getRawPosition().toString().toLowerCase().contains("scar");

            String strBiRadsTerm = BaseReportMaker.getBiRadsDescription(idxLR, dMassDirectionClock, dMassDistance, strSize,
                    enumNature, enumCategory, enumEchoPattern, enumShape, enumOrientation, enumMargin,
                    enumLesionBoundary, enumAcoustic, enumVascularity, enumCalcification,
                    enumLymphNode, listTissue, sa_position_chk, ax_position_chk, scar);
            
            String cmt = GetSegmentComment(dataModel.getSegmentComment());   
        
            RMItem item;
            // Six-way routing: the axillary flag picks the ax or breast list pair, and idxLR picks
            // left, right or error. Keys use the zero-based index and the text uses the one-based
            // one, so the third mass, on the left breast, gets key "brleft-2" and text starting
            // "3. ". Numbers count all masses, so a single list may skip numbers.
            if(ax_position_chk){
                if (idxLR == 1){
                    item = new RMItem(RMItem.Type.CONTEXT, String.format("axleft-%d",i));
                    item.text.set(String.format("%d.", i + 1) + " " + strBiRadsTerm + cmt);
                    item.font.set(SmallFont);
                    item.setImages(dcmImgs);
                    item.indent.set(4);
                    mass_desc_ax_left.add(item);
                }
                else if (idxLR == 2){
                    item = new RMItem(RMItem.Type.CONTEXT, String.format("axright-%d",i));
                    item.text.set(String.format("%d.", i + 1) + " " + strBiRadsTerm + cmt);
                    item.font.set(SmallFont);
                    item.setImages(dcmImgs);
                    item.indent.set(4);
                    mass_desc_ax_right.add(item);
                }
                else { 
                    item = new RMItem(RMItem.Type.CONTEXT, String.format("error-%d",i));
                    item.text.set(String.format("%d.", i + 1) + " " + strBiRadsTerm + cmt);
                    item.font.set(SmallFont);
                    item.setImages(dcmImgs);
                    item.indent.set(4);
                    mass_desc_error.add(item);
                }

            }
            else{
                if (idxLR == 1){
                    item = new RMItem(RMItem.Type.CONTEXT, String.format("brleft-%d",i));
                    item.text.set( String.format("%d.", i + 1) + " " +  strBiRadsTerm + cmt);
                    item.font.set(SmallFont);
                    item.setImages(dcmImgs);
                    item.indent.set(4);
                    mass_desc_left.add(item);
                }
                else if (idxLR == 2){
                    item = new RMItem(RMItem.Type.CONTEXT, String.format("brright-%d",i));
                    item.text.set( String.format("%d.", i + 1) + " " + strBiRadsTerm + cmt);
                    item.font.set(SmallFont);
                    item.setImages(dcmImgs);
                    item.indent.set(4);
                    mass_desc_right.add(item);
                }
                else{ 
                    item = new RMItem(RMItem.Type.CONTEXT, String.format("error-%d",i));
                    item.text.set( String.format("%d.", i + 1) + " " + strBiRadsTerm + cmt);
                    item.font.set(SmallFont);
                    item.setImages(dcmImgs);
                    item.indent.set(4);
                    mass_desc_error.add(item);
                }
            }//else
            
        }        
    }
    
    @Override
    protected RMItem MakeBreastImage(){
        RMItem breastimageContext = new RMItem(RMItem.Type.CONTAINER, "breastimageContext");
        
        RMItem breastimage = new RMItem(RMItem.Type.BREASTIMAGE, "breast image");

        BreastQuadrants breastQuadrants = new BreastQuadrants();
        breastQuadrants.setQuadrantsAlignment(BreastQuadrants.QuadrantsAlign.horizontal);
        breastQuadrants.setDisplay_type(BreastQuadrants.QuadrantsDisplay.mass);
        breastQuadrants.setDisplay_color(BreastQuadrants.QuadrantsColor.category);

        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
        seg.ifPresent(s -> {
            Enums.MGViewPosition type = s.getSegKey().getType();
            if (type.isCC() || type.isAP()){
                breastQuadrants.addType(BreastQuadrants.QuadrantsType.front);
                breastQuadrants.addType(BreastQuadrants.QuadrantsType.side);
            }
            if (type.isMLO()){
                breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_front);
                breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_side);                            
            }
        });
        
        // The rendered snapshot goes to the inherited breastimg field.
        breastimg = breastQuadrants.snapshot();
        breastimageContext.addChild(breastimage);
        breastimageContext.addChild(new RMItem(RMItem.Type.BLANK, ""));
        
        return breastimageContext;
    }
}
