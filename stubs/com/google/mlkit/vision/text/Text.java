// Stand-in for ML Kit: recognized text as blocks of lines, each line with its box.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    public String getText() {
        StringBuilder out = new StringBuilder();
        for (TextBlock block : blocks) {
            if (out.length() > 0) out.append('\n');
            out.append(block.getText());
        }
        return out.toString();
    }

    public static final class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }

        String getText() {
            StringBuilder out = new StringBuilder();
            for (Line line : lines) {
                if (out.length() > 0) out.append('\n');
                out.append(line.getText());
            }
            return out.toString();
        }
    }

    public static final class Line {
        final StringBuilder text = new StringBuilder();
        final Rect box = new Rect();

        public String getText() { return text.toString(); }
        public Rect getBoundingBox() { return box; }
    }
}
