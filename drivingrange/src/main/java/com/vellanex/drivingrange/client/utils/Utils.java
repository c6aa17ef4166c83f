package com.vellanex.drivingrange.client.utils;

import java.util.function.UnaryOperator;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

/**
 * Static helpers only, so the constructor is private and no instance can be made.
 */
public class Utils {
	private Utils() {}

	/**
	 * This method makes sure that only integer numbers can be entered
	 * @param limiter - maximum allowed digits
	 * @param fields  - fields to lock
	 *
	 */
	public static void makeTextFieldInteger(String limiter, TextField... fields) {
		// The check runs on the whole text the field would hold after the edit, so a paste is
		// judged as one string. Returning null drops the edit and the field keeps its old text.
		UnaryOperator<TextFormatter.Change> changeFormatter = change -> {
			var txt = change.getControlNewText();
			// limiter is spliced into the pattern, so it must be a digit string: "4" gives
			// \d{0,4}. The 0 lower bound lets the field be cleared.
			if (txt.matches("\\d{0," + limiter + "}?")) {
				return change;
			}
			return null;
		};

		for (TextField txt : fields) {
			txt.setTextFormatter(new TextFormatter<>(changeFormatter));
		}
	}

	/**
	 * This method makes sure that phone prefix can be entered only in this format --> +4242
	 * @param field - field to lock
	 *
	 */
	public static void phonePrefixField(TextField field) {
		UnaryOperator<TextFormatter.Change> prefixFormat = change -> {
			String txt = change.getControlNewText();
			// The text must start with "+" and then hold up to four digits, so "+46" passes and
			// "46" is rejected. Deleting the "+" is rejected as well.
			if (txt.matches("\\+[0-9]{0,4}?")) {
				return change;
			}
			return null;
		};

		field.setTextFormatter(new TextFormatter<>(prefixFormat));
	}

	/**
	 * This method makes sure to insert '-' automatically between id_number.
	 * If user unselects 'SWEDEN' as country, it doesn't do anything
	 * @param field - field to lock
	 * @param memberCountry - country to check
	 *
	 */
	public static void golfIdFieldChange(TextField field, ComboBox<String> memberCountry) {
		UnaryOperator<TextFormatter.Change> golfIdFormatter = change -> {
			// Only "SE" gets the dash handling. Any other value, including null, lets every change
			// through unchanged.
			if ("SE".equals(memberCountry.getValue())) {
				var newText = change.getControlNewText();
				if (newText.matches("\\d{0,7}?")) {
					// Typing the sixth digit appends a dash, so "12345" plus "6" becomes
					// "123456-". The caret is then moved past the dash.
					if (newText.length() == 6 && change.isAdded()) {
						change.setText(change.getText() + "-");
						change.setCaretPosition(change.getControlNewText().length());
						change.selectRange(change.getCaretPosition(), change.getCaretPosition());
					}
					else if (newText.length() == 7 && change.isAdded() && !newText.endsWith("-")) {
						change.setText("-" + change.getText());
						change.setCaretPosition(change.getControlNewText().length());
						change.selectRange(change.getCaretPosition(), change.getCaretPosition());
					}
				}
				else if (newText.contains("--")) {
					return null;
				}
			}
			return change;
		};
		field.setTextFormatter(new TextFormatter<>(golfIdFormatter));
	}

	/**
	 * This method adds an entry with an image and a text to the combobox
	 * @param combobox - combobox that will be used
	 * @param imagePath - flag image path
	 * @param text - text shown next to the image
	 * @param topValue - top margin of the image
	 *
	 */
	public static void fillCombobox(ComboBox<HBox> combobox, String imagePath, String text, double topValue) {
		HBox hbox = new HBox();
		Image imageCoin = new Image(imagePath);
		ImageView imgView = new ImageView(imageCoin);
		Text textCoin = new Text(text);
		// Shifts the image down by topValue and leaves a 10 pixel gap before the text.
		HBox.setMargin(imgView, new Insets(topValue, 10, 0, 0));
		hbox.getChildren().addAll(imgView, textCoin);
		combobox.getItems().add(hbox);
	}
}
