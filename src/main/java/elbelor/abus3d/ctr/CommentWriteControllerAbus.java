/*
 * Shows an undecorated JavaFX popup with three lists of reusable phrases (general comments,
 * breast, axilla) and sends a double-clicked phrase into a field of the parent 3D report
 * controller. activateTemplate loads the FXML, calls afterInit on the new controller, and then
 * calls setList and setParent on it before the stage is shown. Each row draws a TextArea taken by
 * row index from a parallel list. Committed edits are written back into the matching item list and
 * saved unless duplicate_value_check returns true. Inherited state (selectedIdx, editIdx,
 * insertIdx, focusedNode, insertMenu) decides which row is editable and which report field
 * receives a phrase.
 */
package elbelor.abus3d.ctr;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import elbelor.cmn.Config;
import elbelor.ctr.CommentWriteController;
import elbelor.geom.Pt;
import elbelor.util.ScreenPositionUtil;

/**
 * Comment box popup for the ABUS 3D report.
 */
public class CommentWriteControllerAbus extends CommentWriteController {
	
    /**
     * Report controller that receives inserted phrases. It stays null until setParent runs, so
     * calling setComment earlier throws a NullPointerException.
     */
    private Pop3DSegReportController parentABUS                      = null;
	
	public void setParent(Pop3DSegReportController pop3dSegReportController) {
        parentABUS = pop3dSegReportController;
    }
    
	/**
	 * Reads the field's current text back from the parent, removes every "\n" from the phrase so
	 * it becomes one line, and adds one trailing "\n". Example: field "A\n" plus phrase "B\nC"
	 * gives "A\nBC\n". Only "\n" is removed, so a "\r" from a Windows line separator added by
	 * Shift+ENTER stays in the phrase.
	 */
	public void setComment(String text, Target type) {
		String addingText = parentABUS.getAllTypeOfTextArea(type) + text.replaceAll("\n", "") + "\n";
		parentABUS.setCommentAllType(type, addingText);
	}

	
	/**
	 * Installs cell factories on the three list views. All three follow one pattern and differ
	 * only in the backing lists, the focusedNode tag, the width factor and the report target of a
	 * double click. activateTemplate calls it on the freshly loaded controller right after the
	 * FXML is loaded.
	 */
	public void afterInit() {
		comment_listView.setCellFactory(param -> new ListCell<String>() {           
            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                // A blank HBox replaces the graphic so a reused cell does not keep showing another
                // row's TextArea.
                if (empty) {
                    HBox hbox = new HBox();
                    setGraphic(hbox);
                } else {
                    // Items are found by the cell's row, so rows with identical text keep their
                    // own TextAreas.
                    Integer index = getIndex();
                    // The TextArea is reused on every update, and setOnKeyPressed and
                    // setOnMouseClicked replace the previous handler rather than adding another.
                    // commentTextareaList and arrayListCommentItems must both have an entry for
                    // every row the list view shows, otherwise get(index) throws.
                    TextArea textArea = commentTextareaList.get(index);
                    textArea.setText(arrayListCommentItems.get(index));
                    // Only the selected row can become editable, and only while editIdx is 0.
                    // Every other row is reset to the committed look, so a row that loses the
                    // selection stops being editable on its next update.
                    if (selectedIdx != index) {
                        textArea.setId("text_committed");
                        textArea.setStyle("-fx-background-color: null;");
                        textArea.setEditable(false);
                    } else {
                        if (editIdx == 0) { /** selected item in edit mode */
                            textArea.setId("text_edit");
                            textArea.setStyle("-fx-background-color: yellow;");
                            textArea.setEditable(true);
                        } else {
                            textArea.setId("text_committed");
                            textArea.setStyle("-fx-background-color: null;");
                            textArea.setEditable(false);
                        }
                    }
                    textArea.setWrapText(true); /** wrap text. */
                    // Width is 97% of the list view's current width. Before the list has been laid
                    // out getWidth() is 0, so the width is corrected only on a later update.
                    textArea.setPrefWidth(comment_listView.getWidth() * 0.97);
                    // The row count follows the number of lines, so "a\nb\nc" gives 3 rows. split
                    // drops trailing empty strings, so "a\n" gives 1 row, and an empty text still
                    // yields one element, so 1 row.
                    String[] textAreaLine = textArea.getText().split("\\n");
                    textArea.setPrefRowCount(textAreaLine.length);
                    textArea.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        public void handle(KeyEvent event) {
                            if (event.getCode() == KeyCode.ENTER) { /** ENTER Key pressed. */
                                // Consuming ENTER keeps the TextArea from inserting its own
                                // newline. The branches below decide what ENTER does instead.
                                event.consume();
                                if (event.isShiftDown()) { /** Shift+ENTER inserts a line break */
                                    // appendText adds the separator at the end of the text, not at
                                    // the caret.
                                    textArea.appendText(System.getProperty("line.separator"));
                                } else { /** plain ENTER commits the item */
                                    focusedNode = "comment";
                                    // Commits the edit: the area's text is stored for this row,
                                    // the row gets the committed look, insertIdx goes back to 0,
                                    // and editIdx is set to 1 so the next update also draws it as
                                    // committed. save_properties runs only when
                                    // duplicate_value_check returns false.
                                    String text = textArea.getText();
                                    textArea.setText(text);
                                    boolean okToInput = true;
                                    if (okToInput) {
                                        arrayListCommentItems.set(index, textArea.getText());
                                        textArea.setId("text_committed");
                                        textArea.setStyle("-fx-background-color: null;");
                                        textArea.setEditable(false);
                                        insertIdx = 0;
                                        editIdx = 1;
                                        if (!duplicate_value_check()) {
                                            save_properties();
                                        }
                                    }
                                }
                            }
                        }
                    });
                    textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent mouseEvent) {
                            // Selection and focus tag are updated for any mouse button. The breast
                            // and axilla handlers react only to the primary button.
                            comment_listView.getSelectionModel().select(index);
                            focusedNode = "comment";
                            // When a row other than the selected one is clicked, that row's
                            // current TextArea text is written back to its item, edit mode is
                            // left, and the lists are saved unless duplicate_value_check returns
                            // true.
                            if (index != selectedIdx) {
                                editIdx = 1;
                                arrayListCommentItems.set(index, commentTextareaList.get(index).getText());
                                insertIdx = 0;
                                if (!duplicate_value_check())
                                    save_properties();
                            }
                            // The first click of a double click has already run the selection code
                            // above. The second click sends the text to the general comment field.
                            if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2) {/** double click inserts the item into the report */
                            	setComment(textArea.getText(), Target.comment);
                            }
                        }
                    });
                    HBox hbox = new HBox();
                    hbox.getChildren().add(textArea);
                    hbox.setSpacing(10);
                    hbox.setAlignment(Pos.CENTER_LEFT);
                    setGraphic(hbox);
                }
            }
        });
		// Breast phrases use the same pattern with breastTextareaList and arrayListBreastItems.
		// The width factor here is 0.93.
		breast_listView.setCellFactory(param -> new ListCell<String>() {            
            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                if (empty) {
                    HBox hbox = new HBox();
                    setGraphic(hbox);
                } else {
                    Integer index = getIndex();
                    // The same length rule as for the comment list applies to breastTextareaList
                    // and arrayListBreastItems.
                    TextArea textArea = breastTextareaList.get(index);
                    textArea.setText(arrayListBreastItems.get(index));
                    if (selectedIdx != index) {
                        textArea.setId("text_committed");
                        textArea.setStyle("-fx-background-color: null;");
                        textArea.setEditable(false);
                    } else {
                        if (editIdx == 0) { /** selected item in edit mode */
                            textArea.setId("text_edit");
                            textArea.setStyle("-fx-background-color: yellow;");
                            textArea.setEditable(true);
                        } else {
                            textArea.setId("text_committed");
                            textArea.setStyle("-fx-background-color: null;");
                            textArea.setEditable(false);
                        }
                    }
                    textArea.setWrapText(true); /** wrap text. */
                    textArea.setPrefWidth(breast_listView.getWidth() * 0.93);
                    String[] textAreaLine = textArea.getText().split("\\n");
                    textArea.setPrefRowCount(textAreaLine.length);
                    textArea.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        public void handle(KeyEvent event) {
                            if (event.getCode() == KeyCode.ENTER) { /** ENTER Key pressed. */
                                // As in the comment list, consuming ENTER suppresses the
                                // TextArea's own newline before Shift is checked.
                                event.consume();
                                if (event.isShiftDown()) { /** Shift+ENTER inserts a line break */
                                    textArea.appendText(System.getProperty("line.separator"));
                                } else { /** plain ENTER commits the item */
                                    focusedNode = "breast";
                                    String text = textArea.getText();
                                    textArea.setText(text);
                                    boolean okToInput = true;
                                    if (okToInput) {
                                        // Stores the edit for this row, leaves edit mode and saves
                                        // unless duplicate_value_check returns true.
                                        arrayListBreastItems.set(index, textArea.getText());
                                        textArea.setId("text_committed");
                                        textArea.setStyle("-fx-background-color: null;");
                                        textArea.setEditable(false);
                                        insertIdx = 0;
                                        editIdx = 1;
                                        if (!duplicate_value_check()) {
                                            save_properties();
                                        }
                                    }
                                }
                            }
                        }
                    });
                    textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent mouseEvent) {
                            // All handling here, including selection, needs the primary button, so
                            // a right click changes nothing.
                            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                                breast_listView.getSelectionModel().select(index);
                                focusedNode = "breast";
                                if (index != selectedIdx) {
                                    editIdx = 1;
                                    arrayListBreastItems.set(index, breastTextareaList.get(index).getText());
                                    insertIdx = 0;
                                    if (!duplicate_value_check())
                                        save_properties();
                                }
                                if (mouseEvent.getClickCount() == 2) {/** double click inserts into the breast side of the current menu */
                                	// insertMenu picks the side. Right breast or right axilla
                                	// sends to rightBreast, and left breast or left axilla sends
                                	// to leftBreast. Any other value, including null (== does not
                                	// throw), falls back to rightBreast. Example: insertMenu
                                	// leftAxilla sends to leftBreast.
                                	if (insertMenu == Target.rightBreast || insertMenu == Target.rightAxilla) {
                                		setComment(textArea.getText(), Target.rightBreast);
                                	} else if (insertMenu == Target.leftBreast || insertMenu == Target.leftAxilla) {
                                		setComment(textArea.getText(), Target.leftBreast);
                                	} else {
                                		setComment(textArea.getText(), Target.rightBreast);
                                	}
                                }
                            }
                        }
                    });
                    HBox hbox = new HBox();
                    hbox.getChildren().add(textArea);
                    hbox.setSpacing(10);
                    hbox.setAlignment(Pos.CENTER_LEFT);
                    setGraphic(hbox);
                }
            }
        });

		// Axilla phrases follow the same pattern with axillaTextareaList and arrayListAxillaItems,
		// also at 93% width.
		axilla_listView.setCellFactory(param -> new ListCell<String>() {
            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                if (empty) {
                    HBox hbox = new HBox();
                    setGraphic(hbox);
                } else {
                    Integer index = getIndex();
                    TextArea textArea = axillaTextareaList.get(index);
                    textArea.setText(arrayListAxillaItems.get(index));
                    if (selectedIdx != index) {
                        textArea.setStyle("-fx-background-color: null;");
                        textArea.setId("text_committed");
                        textArea.setEditable(false);
                    } else {
                        // In edit mode this branch sets only the id and editability. The inline
                        // style stays as last set on this reused TextArea.
                        if (editIdx == 0) { /** selected item in edit mode */
                            textArea.setId("text_edit");
                            textArea.setEditable(true);
                        } else {
                            textArea.setStyle("-fx-background-color: null;");
                            textArea.setId("text_committed");
                            textArea.setEditable(false);

                        }
                    }
                    textArea.setWrapText(true); /** wrap text. */
                    textArea.setPrefWidth(axilla_listView.getWidth() * 0.93);
                    String[] textAreaLine = textArea.getText().split("\\n");
                    // Same row-count rule as above: 1 row for empty text or a single line.
                    textArea.setPrefRowCount(textAreaLine.length);
                    textArea.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        public void handle(KeyEvent event) {
                            if (event.getCode() == KeyCode.ENTER) { /** ENTER Key pressed. */
                                if (event.isShiftDown()) { /** Shift+ENTER inserts a line break */
                                    textArea.appendText(System.getProperty("line.separator"));
                                } else { /** plain ENTER commits the item */
                                    // Marks the axilla list as focused, stores the text for this
                                    // row, leaves edit mode and saves unless duplicate_value_check
                                    // returns true.
                                    focusedNode = "axilla";
                                    String text = textArea.getText();
                                    boolean okToInput = true;
                                    if (okToInput) {
                                        textArea.setText(text);
                                        arrayListAxillaItems.set(index, textArea.getText());
                                        textArea.setId("text_committed");
                                        textArea.setStyle("-fx-background-color: null;");
                                        textArea.setEditable(false);
                                        insertIdx = 0;
                                        editIdx = 1;
                                        if (!duplicate_value_check()) {
                                            save_properties();
                                        }
                                    }
                                }
                            }
                        }
                    });
                    textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent mouseEvent) {
                            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                                axilla_listView.getSelectionModel().select(index);
                                focusedNode = "axilla";
                                // Clicking a non-selected row writes its current text back to
                                // arrayListAxillaItems before saving.
                                if (index != selectedIdx) {
                                    editIdx = 1;
                                    arrayListAxillaItems.set(index, axillaTextareaList.get(index).getText());
                                    insertIdx = 0;
                                    if (!duplicate_value_check())
                                        save_properties();
                                }
                                if (mouseEvent.getClickCount() == 2) {/** double click inserts into the axilla side of the current menu */
                                	// Same side choice as the breast list, but it targets the
                                	// axilla fields. Right breast or right axilla sends to
                                	// rightAxilla, left breast or left axilla sends to leftAxilla,
                                	// and anything else sends to rightAxilla.
                                	if (insertMenu == Target.rightBreast || insertMenu == Target.rightAxilla) {
                                		setComment(textArea.getText(), Target.rightAxilla);
                                	} else if (insertMenu == Target.leftBreast || insertMenu == Target.leftAxilla) {
                                		setComment(textArea.getText(), Target.leftAxilla);
                                	} else {
                                		setComment(textArea.getText(), Target.rightAxilla);
                                	}
                                }
                            }
                        }
                    });
                    HBox hbox = new HBox();
                    hbox.getChildren().add(textArea);
                    hbox.setSpacing(10);
                    hbox.setAlignment(Pos.CENTER_LEFT);
                    setGraphic(hbox);
                }
            }
        });
	}
	
	
	/**
	 * Each call builds a new popup and a new controller (cmntCon). That controller gets the lists,
	 * the parent and the insert target, while stageOnChk, which decides whether the popup is
	 * shown, is read on this instance.
	 */
	public void activateTemplate(Target window, Node focused, Pop3DSegReportController parentController3D) {
        try {
            log.trace("commentBtnAction start");
            // If the FXML or stylesheet resource is missing, loading throws and the catch below
            // handles it, so no popup appears.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/elbelor/abus3d/vw/EditComment.fxml"));
            Parent root = fxmlLoader.load();
            CommentWriteControllerAbus cmntCon = fxmlLoader.getController();
            cmntCon.afterInit();
            Scene sc = new Scene(root);
            sc.getStylesheets().add(getClass().getResource("/res/commentBox.css").toExternalForm());
            // busOrAbus is assigned before setList is called on the new controller.
            cmntCon.busOrAbus = BusOrAbus.abus;
            cmntCon.setList();
            // setParent must come before any double click, because setComment dereferences
            // parentABUS.
            cmntCon.setParent(parentController3D);
            Stage commentStage = new Stage();
            commentStage.initStyle(StageStyle.UNDECORATED);
            commentStage.setScene(sc);
            commentStage.setTitle("Comment Report");
            // close the popup as soon as it loses focus
            commentStage.focusedProperty().addListener((value, hidden, shown) -> {
                if (commentStage.isFocused() == false) {
                    // Closing is deferred with runLater, so the stage is not closed from inside
                    // its own focus-change notification.
                    Platform.runLater(() -> {
                        commentStage.close();
                    });
                }
            });
            
            // The saved position is read as "x,y", with "815,35" as the default.
            String g = Config.getInstance().getString("abus3d/position/commentdialogposition", "815,35");
            if (g != null) {
                // Each coordinate is parsed on its own. A part that is not a number, or is missing
                // (the index error is caught too), falls back to 815 or 35. Examples: "900" gives
                // 900,35 and "abc,50" gives 815,50.
                String[] part = g.split(",");
                int x_pos = 0, y_pos = 0;
                try {
                    x_pos = Integer.parseInt(part[0]);
                } catch (Exception ex) {
                    x_pos = 815;
                }
                try {
                    y_pos = Integer.parseInt(part[1]);
                } catch (Exception ex) {
                    y_pos = 35;
                }

                // When decideInScreen rejects the point, restoreScreenPosition places the stage
                // instead of the stored coordinates.
                if (!ScreenPositionUtil.decideInScreen(new Pt(x_pos, y_pos))) {
                    ScreenPositionUtil.restoreScreenPosition(commentStage, null, true, ScreenPositionUtil.PluginName.bus);
                } else {
                    commentStage.setX(x_pos);
                    commentStage.setY(y_pos);
                }
            }

            // These listeners are added after the initial setX/setY, so applying the loaded
            // position does not write it back. Each later move stores "x,y" truncated to ints, so
            // 815.6,35.2 is stored as "815,35".
            commentStage.xProperty().addListener((obs, oldVal, newVal) -> {
                commentWindowPoint(String.format("%d,%d", (int) commentStage.getX(), (int) commentStage.getY()), BusOrAbus.abus);
            });
            commentStage.yProperty().addListener((obs, oldVal, newVal) -> {
                commentWindowPoint(String.format("%d,%d", (int) commentStage.getX(), (int) commentStage.getY()), BusOrAbus.abus);
            });

            // A scene-level event filter sees ESC before the focused TextArea does, so ESC closes
            // the popup from any field.
            sc.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent evt) {
                    if (evt.getCode().equals(KeyCode.ESCAPE)) {
                        commentStage.close();
                    }
                }
            });
            // Nothing is shown unless the focused node has focus. When stageOnChk is 0, the insert
            // target is set and the popup is shown, and stageOnChk becomes 1. Any other value
            // resets it to 0 without showing anything, so successive calls alternate between
            // showing and not showing.
            if (focused.isFocused()) {
                if (stageOnChk == 0) { /** stage not open yet: show it */
                    cmntCon.setInsertText(window);
                    commentStage.show(); /** comment stage open */
                    stageOnChk++;
                } else if (stageOnChk == 1) { /** stage already open: reset */
                    stageOnChk = 0;
                } else {
                    stageOnChk = 0;
                }
            }
            log.trace("commentBtnAction end");
        } catch (Exception ex) {
            // An exception raised before show() leaves the popup unshown. It is logged at trace
            // level and its stack trace printed.
            log.trace("commentBtnAction error : " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
