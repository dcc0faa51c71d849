/*
 * Each process call copies the pixels, writes them as a temporary PPM file and runs the tesseract
 * command on the client's single worker thread, so one client reads one image at a time;
 * Tesseract's TSV word rows are then regrouped into lines and blocks.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's TextRecognition (see README, stubs/). ML Kit's recognizer is Android
 * native code, so this one hands the image's pixels to Debian's Tesseract and returns the lines it
 * finds with their boxes; a failure of Tesseract fails the task.
 */
public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        return new TextRecognizer() {
            @Override public Task<Text> process(InputImage image) {
                Bitmap bitmap = image.bitmap();
                int width = bitmap.getWidth(), height = bitmap.getHeight();
                // Copied now, so the caller may recycle the bitmap before Tesseract ends.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // ML Kit's Latin options name no language; here the options' language code is
                // passed to Tesseract's -l, so the text is read with that language's model.
                return Tasks.call(worker, () -> read(pixels, width, height, options.language));
            }

            @Override public void close() {
                worker.shutdown();
            }
        };
    }

    private static Text read(int[] pixels, int width, int height, String language)
            throws IOException, InterruptedException {
        File image = File.createTempFile("ocr", ".ppm");
        try {
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(image.toPath()))) {
                out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                for (int pixel : pixels) {
                    out.write(pixel >> 16 & 255);
                    out.write(pixel >> 8 & 255);
                    out.write(pixel & 255);
                }
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "-l", language, "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("Tesseract falhou");
            return parse(tsv);
        } finally {
            image.delete();
        }
    }

    /** Joins Tesseract's words (level 5 rows) into lines, and lines into blocks, in its order. */
    private static Text parse(String tsv) {
        Map<String, Map<String, List<String[]>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !"5".equals(cells[0]) || cells[11].isBlank()) continue;
            blocks.computeIfAbsent(cells[2], key -> new LinkedHashMap<>())
                    .computeIfAbsent(cells[3] + ":" + cells[4], key -> new ArrayList<>()).add(cells);
        }
        List<Text.TextBlock> result = new ArrayList<>();
        for (Map<String, List<String[]>> lines : blocks.values()) {
            List<Text.Line> block = new ArrayList<>();
            for (List<String[]> words : lines.values()) {
                StringBuilder text = new StringBuilder();
                Rect box = null;
                for (String[] word : words) {
                    int left = Integer.parseInt(word[6]), top = Integer.parseInt(word[7]);
                    Rect bounds = new Rect(left, top, left + Integer.parseInt(word[8]),
                            top + Integer.parseInt(word[9]));
                    if (box == null) box = bounds; else box.union(bounds);
                    if (text.length() > 0) text.append(' ');
                    text.append(word[11].trim());
                }
                block.add(new Text.Line(text.toString(), box));
            }
            result.add(new Text.TextBlock(block));
        }
        return new Text(result);
    }
}
