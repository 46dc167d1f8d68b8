/*
 * Drives the JavaFX controller that sample.fxml creates, through its private fields and methods,
 * and checks rows, labels, the output folder and worker results. Tests run on the JUnit thread and
 * hand each UI step to the JavaFX thread with onFx, which waits for the result. One JavaFX
 * platform is started for the whole class and a fresh window and controller are loaded before each
 * test. Method names reach the controller by reflection, so renaming a private member there breaks
 * the tests only at run time.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// runs the controller as sample.fxml joins it, on the JavaFX thread; user.home is target/home (pom.xml)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ControllerTest {

    /**
     * Lives under user.home, so tests share it across runs; Main.start is expected to create it.
     */
    static File output_folder = new File(System.getProperty("user.home"), "Export MVIMG Output Folder");

    @TempDir
    Path test_folder;

    /**
     * Captured when the platform starts so the last test can wait for that thread to end.
     */
    static Thread fx_thread;

    Controller controller;

    /**
     * Platform.startup may only be called once per JVM, hence a static one-time hook.
     */
    @BeforeAll
    static void startJavaFX() {
        // Made first because the output folder is created inside it.
        new File(System.getProperty("user.home")).mkdirs();
        // Keeps the platform running when windows close, so later tests still have a JavaFX
        // thread.
        Platform.setImplicitExit(false);
        Platform.startup(new Runnable() {
            @Override
            public void run() {
                fx_thread = Thread.currentThread();
            }
        });
    }

    @BeforeEach
    void loadView() throws Exception {
        // Each test gets its own stage and controller; earlier stages stay open but are no longer
        // referenced.
        controller = onFx(new Callable<Controller>() {
            @Override
            public Controller call() throws Exception {
                FXMLLoader loader = new FXMLLoader(Main.class.getResource("sample.fxml"));
                Stage stage = new Stage();
                stage.setScene(new Scene((Parent) loader.load()));
                stage.show();
                return loader.getController();
            }
        });
    }

    @Test
    void startShowsTheWindowAndMakesTheOutputFolder() throws Exception {
        Stage stage = onFx(new Callable<Stage>() {
            @Override
            public Stage call() throws Exception {
                Stage stage = new Stage();
                // Builds a second window from Main itself rather than the loaded view, to check
                // what start sets up.
                new Main().start(stage);
                return stage;
            }
        });

        assertEquals("Export MVIMG", stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        assertTrue(stage.getScene().lookup("#drag_and_drop_label").isVisible());
        assertTrue(output_folder.isDirectory());
    }

    @Test
    void addingFilesListsEachFileOnce() throws Exception {
        List<File> files = listTwoFiles();
        // Adds a.jpg a second time; the test expects it not to add a second row.
        call("placeFilesOnScreen", files.subList(0, 1));

        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("a.jpg", "Not processed");
        expected.put("b.jpg", "Not processed");
        assertEquals(expected, rowStates());
        assertFalse(labelShown());
    }

    @Test
    void removeTakesOutOneRowAndItsFile() throws Exception {
        List<File> files = listTwoFiles();

        // Row 0 is a.jpg, since listTwoFiles adds it first.
        pressRemove(0);
        assertEquals(Arrays.asList("b.jpg"), new ArrayList<String>(rowStates().keySet()));
        assertFalse(labelShown());

        // the removed file can be added again
        call("placeFilesOnScreen", files);
        // Re-adding both files gives two rows, so the removed path was forgotten and b.jpg was not
        // duplicated.
        assertEquals(2, rowStates().size());

        pressRemove(0);
        pressRemove(0);
        assertTrue(rowStates().isEmpty());
        assertTrue(labelShown());
    }

    @Test
    void removeAllEmptiesTheList() throws Exception {
        List<File> files = listTwoFiles();

        call("removeAllFiles");
        assertTrue(rowStates().isEmpty());
        assertTrue(labelShown());

        // the set of paths is emptied too
        call("placeFilesOnScreen", files);
        assertEquals(2, rowStates().size());
    }

    @Test
    void extractionSplitsMvimgFilesAndMarksTheOthers() throws Exception {
        // with no rows nothing starts
        call("startExtraction");
        // With nothing listed, the window must stay enabled.
        assertFalse(((VBox) field("main_window")).isDisabled());

        byte[] image = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x0A, (byte) 0xFF, (byte) 0xD9 };
        byte[] video = "\0\0\0\u0018ftypmp42 video data".getBytes("ISO-8859-1");
        // Image bytes followed directly by video bytes; the split is expected exactly at
        // image.length.
        byte[] mvimg = new byte[image.length + video.length];
        System.arraycopy(image, 0, mvimg, 0, image.length);
        System.arraycopy(video, 0, mvimg, image.length, video.length);

        File gone = makeFile("gone.jpg", image);
        call("placeFilesOnScreen", Arrays.asList(makeFile("MVIMG_1.jpg", mvimg), makeFile("plain.jpg", image),
                makeFile("clip.mp4", video), gone, makeFile("a>b.jpg", image)));
        // Deleted only after being listed, so it fails when read during extraction and lands in
        // the error state.
        gone.delete();

        // the window is disabled and the progress shows until the threads are done
        assertTrue(onFx(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // invoke, not call: this already runs on the JavaFX thread, and calling onFx from
                // it would wait on itself until the timeout.
                invoke("startExtraction");
                // Checked in the same JavaFX pass as the start, before any work queued later on
                // that thread can re-enable the window.
                return ((VBox) field("main_window")).isDisabled() && ((Node) field("progress_bar_hbox")).isVisible();
            }
        }));
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !((VBox) field("main_window")).isDisabled();
            }
        }));

        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("MVIMG_1.jpg", "Completed");
        expected.put("plain.jpg", "Invalid file");
        expected.put("clip.mp4", "Invalid file");
        expected.put("gone.jpg", "Error occurred");
        // a name the row's id lookup can't parse as it is
        expected.put("a>b.jpg", "Invalid file");
        assertEquals(expected, rowStates());
        // Each half is written under the source name's stem with its own extension.
        assertArrayEquals(image, Files.readAllBytes(new File(output_folder, "MVIMG_1.jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(new File(output_folder, "MVIMG_1.mp4").toPath()));
        assertFalse(((Node) field("progress_bar_hbox")).isVisible());
    }

    @Test
    void openOutputFolderListsItWithTheExplorerStandIn() throws Exception {
        final File log = new File("stubs/explorer.log");
        // Removed first so a log left by an earlier run cannot satisfy the wait.
        log.delete();
        // A known file name that must appear in the log once the folder is listed.
        new File(output_folder, "listed.txt").createNewFile();

        call("openOutputFolder");
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return log.exists() && Files.readString(log.toPath()).contains("listed.txt");
            }
        }));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void quitEndsTheProgram() throws Exception {
        call("quit");
        fx_thread.join(10000);
        assertFalse(fx_thread.isAlive());
    }

    private File makeFile (String file_name, byte[] content) throws Exception {
        // Files go in the per-test temporary folder, so names never clash between tests.
        return Files.write(test_folder.resolve(file_name), content).toFile();
    }

    private List<File> listTwoFiles() throws Exception {
        List<File> files = Arrays.asList(makeFile("a.jpg", new byte[1]), makeFile("b.jpg", new byte[1]));
        call("placeFilesOnScreen", files);
        return files;
    }

    private boolean labelShown() throws Exception {
        return ((Label) field("drag_and_drop_label")).isVisible();
    }

    private Object field (String field_name) throws Exception {
        Field field = Controller.class.getDeclaredField(field_name);
        field.setAccessible(true);
        return field.get(controller);
    }

    private Object invoke (String method_name, Object... args) throws Exception {
        // Takes the first declared method with that name; overloads would make the choice
        // arbitrary.
        for (Method method : Controller.class.getDeclaredMethods()) {
            if (method.getName().equals(method_name)) {
                method.setAccessible(true);
                // The args array becomes the parameter list, so a List passed to call arrives as a
                // single argument.
                return method.invoke(controller, args);
            }
        }
        throw new NoSuchMethodException(method_name);
    }

    // calls one of the controller's private methods on the JavaFX thread
    private Object call (final String method_name, final Object... args) throws Exception {
        return onFx(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return invoke(method_name, args);
            }
        });
    }

    // file name -> state, one entry per row
    private Map<String, String> rowStates() throws Exception {
        // A LinkedHashMap keeps rows in screen order; two rows with the same name would collapse
        // into one entry.
        return onFx(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() throws Exception {
                Map<String, String> states = new LinkedHashMap<String, String>();
                for (Node row : ((VBox) field("vbox_of_grids")).getChildren()) {
                    // Cells are taken as name label, state label, then remove button, in that
                    // order.
                    List<Node> cells = ((GridPane) row).getChildren();
                    states.put(((Label) cells.get(0)).getText(), ((Label) cells.get(1)).getText());
                }
                return states;
            }
        });
    }

    private void pressRemove (final int row_index) throws Exception {
        onFx(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                GridPane row = (GridPane) ((VBox) field("vbox_of_grids")).getChildren().get(row_index);
                ((Button) row.getChildren().get(2)).fire();
                return null;
            }
        });
    }

    private static <T> T onFx (Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        Platform.runLater(task);
        // Waits up to 10 seconds; a failure inside the job comes back wrapped in an
        // ExecutionException, and a stalled JavaFX thread gives a TimeoutException.
        return task.get(10, TimeUnit.SECONDS);
    }

    // checks the condition on the JavaFX thread until it holds, for at most 10 seconds
    private static boolean waitFor (Callable<Boolean> condition) throws Exception {
        // 200 tries with 50 ms sleeps make the 10-second bound; the condition is never evaluated
        // off the JavaFX thread.
        for (int i = 0; i < 200 && !onFx(condition); i++) {
            Thread.sleep(50);
        }
        // Checked once more so the result reflects the final state even when the loop ran out.
        return onFx(condition);
    }
}
