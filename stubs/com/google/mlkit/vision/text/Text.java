// Stand-in for ML Kit: recognized text as blocks of lines, each line with its box.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds text as blocks of lines; unlike ML Kit, blocks lack public getText and getBoundingBox.
 */
public final class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    public String getText() {
        return blocks.stream().map(TextBlock::getText).collect(Collectors.joining("\n"));
    }

    public static final class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }

        String getText() {
            return lines.stream().map(Line::getText).collect(Collectors.joining("\n"));
        }
    }

    public static final class Line {
        final StringBuilder text = new StringBuilder();
        final Rect box = new Rect();

        public String getText() { return text.toString(); }
        public Rect getBoundingBox() { return box; }
    }
}
