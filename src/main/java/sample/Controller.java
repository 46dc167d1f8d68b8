package sample;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.JFileChooser;

import sample.Models.Hex_Strings;

public class Controller implements Initializable {

    @FXML
    private ScrollPane grid_scroll_pane;

    @FXML
    private Label drag_and_drop_label;

    @FXML
    private VBox main_vbox;

    @FXML
    private VBox vbox_of_grids;

    @FXML
    private VBox main_window;

    @FXML
    private ProgressIndicator progress_bar;

    @FXML
    private HBox progress_bar_hbox;

    HashSet<String> file_locations;

    int row_number;

    String output_folder_path;

    int number_of_threads_which_have_completed_their_work = 0,
        total_number_of_files_to_process = 0;

    double current_progress = 0;

    @FXML
    private void onDragOver(DragEvent event) {
        if (event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    // sets up column/rows for file info and returns it back
    private GridPane createNewFileGrid (String file_name, String file_location) {
        GridPane new_grid = new GridPane();
        Label file_name_label = new Label(file_name);
        Label file_state = new Label("Not processed");

        String file_location_without_slashes = convertPathToID(file_location);
        file_state.setId(file_location_without_slashes);

        Button remove_button = new Button("Remove");
        remove_button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The path has to come out of the set as well as the grid. Otherwise
                // placeFilesOnScreen would treat the file as still listed and skip it if it were
                // added again.
                file_locations.remove(file_location);
                vbox_of_grids.getChildren().remove(new_grid);

                // The drag-and-drop label comes back only when the last row is removed.
                if (vbox_of_grids.getChildren().size() == 0) {
                    makeDragAndDropLabelVisible(true);
                }
            }
        });

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(65);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(20);

        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(15);

        new_grid.getColumnConstraints().addAll(col1, col2, col3);

        new_grid.add(file_name_label, 0, 0);
        new_grid.add(file_state, 1, 0);
        new_grid.add(remove_button, 2, 0);

        return new_grid;
    }

    @FXML
    private void quit() {
        Platform.exit();
    }

    // opens the output folder using Windows explorer
    @FXML
    private void openOutputFolder () {
        try {
            // The trailing separator makes explorer open the folder itself. Any failure to launch
            // it is ignored.
            Runtime.getRuntime().exec("explorer.exe /open," + output_folder_path + System.getProperty("file.separator"));
        }
        catch (Exception e) {
            // do nothing
        }
    }

    private static Hex_Strings convertToHexStrings (File file) throws IOException {
        InputStream is = new FileInputStream(file);

        StringBuilder sbHex = new StringBuilder();
        StringBuilder sbText = new StringBuilder();

        // read all bytes into byte array
        byte [] all_bytes = new byte[is.available()];
        is.read(all_bytes);

        // convert the byte to hex format
        for(byte this_byte : all_bytes){
            // Masking gives 0..255 instead of a signed byte, so 0xFF prints as "FF" and not
            // "FFFFFFFF". The same value then goes to the text string as one char.
            int value = this_byte & 0xFF;
            sbHex.append(String.format("%02X ", value));

            // if printable, add char. else add '.'
            if (!Character.isISOControl(value)) {
                sbText.append((char)value);
            }
            else {
                sbText.append(".");
            }
        }

        is.close();

        return new Hex_Strings(sbHex.toString(), sbText.toString(), all_bytes);
    }

    // opens the file chooser
    // once user has selected files, it sends them to placeFilesOnScreen() so that they appear on screen
    @FXML
    private void open() {
        Stage stage = (Stage) vbox_of_grids.getScene().getWindow();

        FileChooser file_chooser = new FileChooser();
        file_chooser.setTitle("Choose MVIMG images");

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("MVIMG files (*.jpg)", "*.jpg");
        file_chooser.getExtensionFilters().add(extFilter);

        List<File> chosen_files = file_chooser.showOpenMultipleDialog(stage);

        if (chosen_files != null) {
            placeFilesOnScreen(chosen_files);
        }
    }

    /**
     * Strips separators, dots, colons, spaces and ">" so the path can be used as a CSS id in a "#"
     * lookup. For example, "C:\a b\x.jpg" becomes "Cabxjpg".
     */
    private String convertPathToID (String file_path) {
        String file_location_without_slashes = file_path.replace("\\", "");
        file_location_without_slashes = file_location_without_slashes.replace("/", "");
        file_location_without_slashes = file_location_without_slashes.replace(".", "");
        file_location_without_slashes = file_location_without_slashes.replace(":", "");
        file_location_without_slashes = file_location_without_slashes.replace(" ", "");
        file_location_without_slashes = file_location_without_slashes.replace(">", "");

        return file_location_without_slashes;
    }

    // need synchronized keyword otherwise number_of_threads_which_have_completed_their_work
    // could miss an increment when two threads finish at the same time
    private synchronized void incrementTheNumberOfThreadsThatHaveCompletedTheirWork () {
        number_of_threads_which_have_completed_their_work++;
    }

    @FXML
    private void startExtraction() {
        // if there are no files on screen, don't do anything
        int number_of_files = vbox_of_grids.getChildren().size();
        if (number_of_files == 0) {
            return;
        }

        // don't let user do anything to the main window while file extraction will be happening
        main_window.setDisable(true);

        // keep track of all files which haven't been processed yet
        Stack<String> stack_of_jobs = new Stack<String>();

        // The job list comes from the set of paths, not from the grid children. This gives one job
        // per unique absolute path.
        total_number_of_files_to_process = file_locations.size();

        // set stack_of_jobs to have all the file locations
        for (String file_location : file_locations) {
            stack_of_jobs.push(file_location);
        }

        // calculate and store how much progress the progress bar should advance by per completed file
        final double individual_progress = (1.0 / total_number_of_files_to_process);
        // Starting five increments below zero cancels the first increment each of the five threads
        // posts before taking a job. With 4 files (0.25 each) it starts at -1.25, so each thread's
        // first pass brings the bar back up and only real job pickups show as progress.
        current_progress = (0.0 - (individual_progress * 5));

        progress_bar_hbox.setManaged(true);
        progress_bar_hbox.setVisible(true);
        progress_bar.setProgress(current_progress);

        // launch 5 threads
        for (int i=0; i<5; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // while there are files left to process, process them
                    while (true) {

                        // UI changes have to run on the JavaFX application thread
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                current_progress += individual_progress;
                                progress_bar.setProgress(current_progress);
                            }
                        });

                        Scene scene = main_vbox.getScene();

                        String file_location;
                        Label file_state;

                        // if the stack is empty, then it means that all files are being processed so we can just exit the thread
                        try {
                            // Stack is a synchronized Vector, so each pop hands a path to exactly
                            // one thread. An empty stack throws, and that exception is the only
                            // way a worker thread leaves its loop.
                            file_location = stack_of_jobs.pop();

                            String file_location_without_slashes = convertPathToID(file_location);
                            // The label is found by the id that createNewFileGrid gave it, so both
                            // places must build the id with convertPathToID. Two paths that differ
                            // only in the stripped characters get the same id, and lookup returns
                            // just one of those labels.
                            file_state = (Label) scene.lookup("#" + file_location_without_slashes);
                        }
                        catch (EmptyStackException ex) {
                            incrementTheNumberOfThreadsThatHaveCompletedTheirWork();

                            // only re-enable the main window once all threads have exited
                            if (number_of_threads_which_have_completed_their_work == 5) {
                                number_of_threads_which_have_completed_their_work = 0;

                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        main_window.setDisable(false);
                                        progress_bar_hbox.setManaged(false);
                                        progress_bar_hbox.setVisible(false);
                                    }
                                });
                            }

                            return;
                        }

                        // we make this a final const because we are using it in an inner class
                        final Label ref_to_file_state = file_state;

                        // if the file is a video, we know it already isn't an MVIMG file because they are JPG
                        // in this case, we don't do anything
                        int index_of_last_dot = file_location.lastIndexOf(".");
                        if (index_of_last_dot >= 0) {
                            String file_extension = file_location.substring(index_of_last_dot + 1);
                            if (file_extension.equals("mp4")) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        ref_to_file_state.setText("Invalid file");
                                    }
                                });
                                continue;
                            }
                        }

                        // if the file has already been processed, don't do anything
                        if (file_state.getText().equals("Completed") || file_state.getText().equals("Invalid file")) {
                            continue;
                        }
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                ref_to_file_state.setText("Working...");
                            }
                        });

                        // get the file that we will need to process
                        final File file = new File(file_location);

                        // get the hex strings of the file
                        Hex_Strings hex_strings;
                        try {
                            hex_strings = convertToHexStrings(file);
                        }
                        catch (IOException e) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    ref_to_file_state.setText("Error occurred");
                                }
                            });
                            continue;
                        }

                        // Often MVIMG files have a "ftypmp42" seperator between the image and video data
                        // So we find this text that we will use to split the image and video
                        int index_of_seperator = hex_strings.getText().indexOf("ftypmp42");
                        if (index_of_seperator < 0) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    ref_to_file_state.setText("Invalid file");
                                }
                            });
                            continue;
                        }

                        // give the 4 bytes needed for seperator to video data
                        index_of_seperator = index_of_seperator - 4;

                        // copy the image data to the first byte array and video data to the second
                        byte[] slice_of_image = Arrays.copyOfRange(hex_strings.getBytes(), 0, index_of_seperator);
                        byte[] slice_of_video = Arrays.copyOfRange(hex_strings.getBytes(), index_of_seperator, hex_strings.getBytes().length);

                        // save the files in the output folder
                        String old_file_name = file.getName();
                        index_of_last_dot = old_file_name.lastIndexOf(".");

                        String old_file_name_without_extension;
                        if (index_of_last_dot < 0) {
                            old_file_name_without_extension = old_file_name;
                        }
                        else {
                            old_file_name_without_extension = old_file_name.substring(0, index_of_last_dot);
                        }

                        String new_video_path = output_folder_path + System.getProperty("file.separator") + old_file_name_without_extension + ".mp4",
                                new_image_path = output_folder_path + System.getProperty("file.separator") + old_file_name_without_extension + ".jpg";

                        // Output names come only from the file name, so inputs with the same name
                        // in different folders overwrite each other's outputs. If either part can't
                        // be written, the row shows "Error occurred".
                        final boolean saved = saveHexToNewFile(new_image_path, slice_of_image) & saveHexToNewFile(new_video_path, slice_of_video);

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                ref_to_file_state.setText(saved ? "Completed" : "Error occurred");
                            }
                        });
                    }
                }
            }).start();
        }
    }

    // returns false if the file can't be written
    private static boolean saveHexToNewFile (String new_file_path, byte[] hex) {
        try {
            PrintStream print_stream = new PrintStream(new_file_path);
            print_stream.write(hex);

            print_stream.close();
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    @FXML
    private void removeAllFiles() {
        int number_of_vbox_children = vbox_of_grids.getChildren().size();
        if (number_of_vbox_children == 0) {
            return;
        }

        file_locations.clear();
        vbox_of_grids.getChildren().remove(0, number_of_vbox_children);

        makeDragAndDropLabelVisible(true);
    }

    private void makeDragAndDropLabelVisible (boolean visible) {
        // Calls that don't change visibility return early. When the label shows, the scroll pane
        // is hidden and unmanaged so the label can be centered on its own.
        if (drag_and_drop_label.isVisible() == visible) {
            return;
        }

        grid_scroll_pane.setManaged(!visible);
        grid_scroll_pane.setVisible(!visible);

        drag_and_drop_label.setManaged(visible);
        drag_and_drop_label.setVisible(visible);

        if (visible) {
            main_vbox.setAlignment(Pos.CENTER);
        }
        else {
            main_vbox.setAlignment(Pos.TOP_LEFT);
        }
    }

    @FXML
    private void onDragDropped(DragEvent event) {
        if (!event.getDragboard().hasFiles()) {
            return;
        }

        placeFilesOnScreen(event.getDragboard().getFiles());

        event.consume();
    }

    // places the given files on screen, skipping files that are already listed
    // extraction only occurs when button is clicked
    private void placeFilesOnScreen (List<File> files) {
        for (File file : files) {
            // Absolute paths are the key for duplicates, so a file already listed is not added a
            // second time.
            if (file_locations.contains(file.getAbsolutePath()) ) {
                continue;
            }

            file_locations.add(file.getAbsolutePath());

            GridPane new_grid = createNewFileGrid(file.getName(), file.getAbsolutePath());

            vbox_of_grids.getChildren().add(new_grid);

            makeDragAndDropLabelVisible(false);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        file_locations = new HashSet<String>();
        vbox_of_grids.setSpacing(10);

        row_number = 0;

        // The output folder sits under the platform's default user directory. mkdir creates only
        // the last folder, and its result is ignored.
        output_folder_path = (new JFileChooser()).getFileSystemView().getDefaultDirectory().toString() + System.getProperty("file.separator") + "Export MVIMG Output Folder";
        File output_folder = new File (output_folder_path);
        if (!output_folder.isDirectory()) {
            output_folder.mkdir();
        }
    }
}
