/*
 * Turns one model pass over the input buffer into a FrameAnalysis and writes what it reads into
 * the host's card. Detections that pass the score are split into corner boxes and character
 * candidates. The characters are grouped into text rows: rows with a slash are tried as expiries,
 * and the rest are joined into one number that is checked by length and Luhn. The number and the
 * latest valid expiry go into host.model only when it exists. The frame counts as finished once
 * that model holds both, possibly read in different frames.
 */
package com.torrator.android.dyscan;

import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads the card number, the expiry and the frame corners from the model's detections.
 */
final class CardClassifier extends ImageClassifier {
    /** The model gives up to this many detections, one a row. */
    static final int MAX_DETECTIONS = 64;
    /** A row holds score, label index, then top, left, bottom, right as fractions of the crop. */
    static final int ROW_SIZE = 6;
    /**
     * Detections scoring under this are dropped; exactly 0.5 passes.
     */
    private static final float MIN_SCORE = 0.5f;
    /** A mean channel value under this marks a dark frame. */
    private static final int DARK_MEAN = 40;

    CardClassifier(Resources res, CornerSource cropInfo, ClassifierHost host, ScanListener listener) throws IOException {
        super(res, cropInfo, host, listener);
    }

    @Override
    protected String getModelPath() {
        return "dyscan_model.tflite";
    }

    @Override
    protected String getLabelsPath() {
        return "dyscan_labels.txt";
    }

    @Override
    protected void fillInputBuffer() {
        inputBuffer.rewind();
    }

    @Override
    protected FrameAnalysis buildResult() {
        float[][] detections = new float[MAX_DETECTIONS][ROW_SIZE];
        // The interpreter fills this array in place, so its shape must be MAX_DETECTIONS rows of
        // ROW_SIZE floats.
        interpreter.run(inputBuffer, detections);

        ArrayList<Candidate> cards = new ArrayList<>();
        ArrayList<Candidate> candidates = new ArrayList<>();
        for (float[] row : detections) {
            if (row[0] < MIN_SCORE) {
                continue;
            }
            // The float label index is truncated into the labels array; the label "corner" sends a
            // detection to cards, and every other label counts as a character.
            Candidate candidate = new Candidate(row[0], labels[(int) row[1]], new BoundingBox(row[2], row[3], row[4], row[5]));
            (candidate.label.equals("corner") ? cards : candidates).add(candidate);
        }

        ArrayList<TextBlock> numberBlocks = new ArrayList<>();
        CardExpiry expiry = null;
        // Each row becomes one TextBlock; a block with a slash is only ever read as a date, never
        // as part of the number.
        for (ArrayList<Candidate> row : groupIntoRows(candidates)) {
            TextBlock block = new TextBlock(row);
            if (!block.text.contains("/")) {
                numberBlocks.add(block);
                continue;
            }
            CardExpiry read = new CardExpiry(block.text, block.bounds);
            // Among valid dates the later wins, so with two dates on a card the later is kept; an
            // invalid read is dropped.
            if (read.valid && (expiry == null || CardExpiry.byDate.compare(read, expiry) > 0)) {
                expiry = read;
            }
        }

        CardNumber cardNumber = null;
        String number = null;
        if (!numberBlocks.isEmpty()) {
            // All non-date blocks form one number, laid out as stacked when isStacked says so.
            CardNumber read = new CardNumber(new TextLayout(numberBlocks, isStacked(numberBlocks)));
            String digits = read.getText().replace(" ", "");
            // Spaces are stripped before the 13 to 19 digit and Luhn checks; failing either leaves
            // cardNumber null for this frame.
            if (digits.length() >= 13 && digits.length() <= 19 && passesLuhn(digits)) {
                cardNumber = read;
                number = digits;
            }
        }

        boolean finished = false;
        CreditCard model = host.model;
        // Without a model nothing is stored and finished stays false, though the analysis still
        // carries what this frame read.
        if (model != null) {
            if (number != null) {
                model.cardNumber = number;
            }
            if (expiry != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(expiry.date);
                // Calendar months run from 0, so 1 is added to give 1 to 12.
                model.expiryMonth = calendar.get(Calendar.MONTH) + 1;
                model.expiryYear = calendar.get(Calendar.YEAR);
            }
            // The model keeps values across frames, so a number from one frame and an expiry from
            // a later one together finish the scan; month 0 means no expiry yet.
            finished = model.cardNumber != null && model.expiryMonth != 0;
        }
        // Any corner detection sets the corner flag, and a mean input byte under DARK_MEAN marks
        // the frame as dark.
        return new FrameAnalysis(cards, cardNumber, expiry, candidates, !cards.isEmpty(),
                meanChannelValue() < DARK_MEAN, finished, inputBuffer);
    }

    /**
     * Characters on one row whose gap to the previous one is under one character's width.
     */
    private static ArrayList<ArrayList<Candidate>> groupIntoRows(ArrayList<Candidate> candidates) {
        ArrayList<Candidate> sorted = new ArrayList<>(candidates);
        // Sorting a copy leaves the caller's list in its order.
        sorted.sort(Candidate.positionComparator);
        ArrayList<ArrayList<Candidate>> groups = new ArrayList<>();
        for (Candidate candidate : sorted) {
            BoundingBox box = candidate.region;
            float middle = (box.top + box.bottom) / 2;
            ArrayList<Candidate> joined = null;
            for (ArrayList<Candidate> group : groups) {
                BoundingBox last = group.get(group.size() - 1).region;
                // A character joins the first group whose last member spans its vertical middle
                // and whose gap to it is under that member's width: after a box from 0.10 to 0.14,
                // one starting at 0.17 (gap 0.03 < 0.04) joins, while one starting at 0.19 (gap
                // 0.05) opens a new group.
                if (middle > last.top && middle < last.bottom && box.left - last.right < last.right - last.left) {
                    joined = group;
                    break;
                }
            }
            if (joined == null) {
                joined = new ArrayList<>();
                groups.add(joined);
            }
            joined.add(candidate);
        }
        return groups;
    }

    /** Blocks are stacked when together they stand at least twice as high as the tallest one. */
    private static boolean isStacked(ArrayList<TextBlock> blocks) {
        // Starting top at 1 and bottom at 0 lets the first block set both; the only caller passes
        // a non-empty list.
        float top = 1f, bottom = 0f, tallest = 0f;
        for (TextBlock block : blocks) {
            top = Math.min(top, block.bounds.top);
            bottom = Math.max(bottom, block.bounds.bottom);
            tallest = Math.max(tallest, block.bounds.bottom - block.bounds.top);
        }
        // Four blocks 0.1 high with tops at 0.2, 0.32, 0.44 and 0.56 span 0.46, which is at least
        // 0.2, so they are stacked; a single row spans exactly its tallest block and is not
        // stacked.
        return bottom - top >= 2 * tallest;
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            // Digits are taken from the right and every second one is doubled, with 9 taken off
            // results over 9: for 4111111111111111 the plain digits give 8 and the doubled ones
            // give 14, plus 8 for the leading 4, so the total is 30 and it passes.
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private double meanChannelValue() {
        long sum = 0;
        // The mask reads each byte as 0 to 255, and the absolute get leaves the buffer's position
        // untouched.
        for (int i = 0; i < inputBuffer.limit(); i++) {
            sum += inputBuffer.get(i) & 0xFF;
        }
        return (double) sum / inputBuffer.limit();
    }
}
