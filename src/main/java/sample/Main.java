/*
 * Starts the JavaFX application: main calls launch, which calls start to load the layout from
 * sample.fxml beside this class, set the title and icon, and show the window with size limits.
 */
package sample;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception{
        Parent root = FXMLLoader.load(getClass().getResource("sample.fxml"));
        primaryStage.setTitle("Export MVIMG");
        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("MVIMG_icon.jpg")));
        primaryStage.setScene(new Scene(root, 600, 400));
        // Width is held between 650 and 700 pixels, while height has only a lower bound of 400.
        primaryStage.setMaxWidth(700);
        primaryStage.setMaxHeight(Double.MAX_VALUE);
        primaryStage.setMinHeight(400);
        primaryStage.setMinWidth(650);
        primaryStage.show();
    }


    public static void main(String[] args) {
        launch(args);
    }
}
