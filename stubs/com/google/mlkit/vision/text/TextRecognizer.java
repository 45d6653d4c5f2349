// Stand-in for ML Kit: text recognition by Debian's tesseract command line (TSV output); the
// words it finds are gathered into lines and blocks with their boxes.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class TextRecognizer implements AutoCloseable {
    private final String language;

    TextRecognizer(String language) { this.language = language; }

    /**
     * The task is complete on return, tesseract having run on the calling thread, where ML Kit
     * works in the background.
     */
    public Task<Text> process(InputImage image) {
        try {
            return Tasks.forResult(recognize(image.bitmap));
        } catch (Exception error) {
            return Tasks.forException(error);
        }
    }

    private Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout",
                    "-l", language, "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Text text = new Text();
            Map<String, Text.TextBlock> blocks = new HashMap<>();
            Map<String, Text.Line> lines = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    tesseract.getInputStream(), StandardCharsets.UTF_8))) {
                reader.readLine();
                // level page block paragraph line word left top width height confidence text
                for (String row; (row = reader.readLine()) != null; ) {
                    String[] cell = row.split("\t", 12);
                    if (cell.length < 12 || !cell[0].equals("5") || cell[11].trim().isEmpty()) continue;
                    String blockKey = cell[1] + "/" + cell[2];
                    Text.TextBlock block = blocks.get(blockKey);
                    if (block == null) {
                        blocks.put(blockKey, block = new Text.TextBlock());
                        text.blocks.add(block);
                    }
                    String lineKey = blockKey + "/" + cell[3] + "/" + cell[4];
                    Text.Line line = lines.get(lineKey);
                    int left = Integer.parseInt(cell[6]), top = Integer.parseInt(cell[7]);
                    int right = left + Integer.parseInt(cell[8]), bottom = top + Integer.parseInt(cell[9]);
                    if (line == null) {
                        lines.put(lineKey, line = new Text.Line());
                        block.lines.add(line);
                        line.box.set(left, top, right, bottom);
                    } else {
                        line.text.append(' ');
                        line.box.union(left, top, right, bottom);
                    }
                    line.text.append(cell[11].trim());
                }
            }
            if (tesseract.waitFor() != 0) throw new IOException("tesseract failed");
            return text;
        } finally {
            png.delete();
        }
    }

    @Override public void close() {}
}
