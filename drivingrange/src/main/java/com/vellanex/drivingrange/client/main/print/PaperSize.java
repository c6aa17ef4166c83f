/*
 * Lists the supported receipt roll widths in millimetres and maps a width given as text to one of
 * them, falling back to 80 mm.
 */
package com.vellanex.drivingrange.client.main.print;

public enum PaperSize {
    R44("44 mm", 44)
    , R57("57 mm", 57)
    , R76("76 mm", 76)
    , R80("80 mm", 80)
    , R110("110 mm", 110)
    ;

    private final String name;
    private final int width;

    PaperSize(String name, int size) {
        this.name = name;
        this.width = size;
    }

    /**
     * Parses the text as a whole number and returns the first constant with exactly that width;
     * text that is not a number, or a width with no match such as "58", yields R80.
     */
    public static PaperSize fromSize(String size) {
        try {
            int width = Integer.parseInt(size);
            for (PaperSize paper : PaperSize.values()) {
                if (paper.getWidth() == width) {
                    return paper;
                }
            }
        } catch (NumberFormatException ignored) {}

        return R80;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }
}
