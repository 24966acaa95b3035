/*
 * Exercises XlsxToCsv through both entry points: a simulated drop onto its window, and direct
 * calls to main, convertExcelToCsv and processFiles. The inputs are workbooks built with Apache
 * POI in a JUnit temporary directory. Each test creates input files, runs the converter, then
 * reads the produced CSVs as MS932 and checks their lines, the directory contents and the titles
 * of the dialogs shown. A class-wide Swing timer closes modal dialogs and records their titles in
 * a shared list, which clearTitles empties before each test and titles() copies under the same
 * lock.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XlsxToCsvTest {

    /**
     * Expected dialog title for a successful run; tests compare the whole recorded title list
     * against it.
     */
    private static final String SUCCESS = "\u6210\u529f";
    /**
     * Expected dialog title for a failed run or a drop with no workbook.
     */
    private static final String ERROR = "\u30a8\u30e9\u30fc";
    /**
     * Shared by the timer callback on the Swing event thread and the test thread, so every access
     * here synchronizes on the list itself.
     */
    private static final List<String> titles = new ArrayList<>();

    // The dialogs are modal: one timer closes any showing dialog and records its title.
    static {
        // Polls every 100 ms. It is started once when the class loads and is not stopped here, so
        // it also handles dialogs shown by later tests.
        new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    synchronized (titles) {
                        titles.add(((JDialog) window).getTitle());
                    }
                    // Disposing ends the modal dialog so the converter call waiting on it can
                    // continue.
                    window.dispose();
                }
            }
        }).start();
    }

    @TempDir
    File dir;

    /**
     * Clears titles left by an earlier test, so each test's assertion sees only its own dialogs.
     */
    @BeforeEach
    void clearTitles() {
        synchronized (titles) {
            titles.clear();
        }
    }

    /**
     * Returns a copy, so a title the timer adds later cannot change a list already being asserted.
     */
    private static List<String> titles() {
        synchronized (titles) {
            return new ArrayList<>(titles);
        }
    }

    /**
     * Writes an .xlsx with one named sheet whose cell A1 holds the given string; tests expect this
     * as a one-line CSV with the text in double quotes.
     */
    private File workbook(String name, String sheetName, String text) throws Exception {
        File file = new File(dir, name);
        try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            workbook.createSheet(sheetName).createRow(0).createCell(0).setCellValue(text);
            workbook.write(out);
        }
        return file;
    }

    private List<String> csv(String name) throws Exception {
        // Decodes as MS932 so the non-ASCII sheet names and cell text used below compare
        // correctly.
        return Files.readAllLines(new File(dir, name).toPath(), Charset.forName("MS932"));
    }

    private void drop(File... files) {
        // Calls drop directly on the drop target of a new XlsxToCsv window, with no real drag
        // gesture; the event subclass hands over the given files as a javaFileListFlavor list.
        DropTarget target = new XlsxToCsv().getDropTarget();
        target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            private static final long serialVersionUID = 1L;

            @Override
            public Transferable getTransferable() {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        return List.of(files);
                    }
                };
            }
        });
    }

    @Test
    void windowConvertsDroppedWorkbooksOnly() throws Exception {
        File book = workbook("book.xlsx", "Sheet1", "a");
        File text = new File(dir, "notes.txt");
        Files.writeString(text.toPath(), "x");

        drop(book, text);

        // Only the .xlsx is converted: the directory ends with book.xlsx, notes.txt and
        // book_Sheet1.csv, which makes the count 3.
        assertEquals(List.of("\"a\""), csv("book_Sheet1.csv"));
        assertEquals(3, dir.list().length);
        assertEquals(List.of(SUCCESS), titles());
    }

    @Test
    void windowWarnsWhenNoWorkbookIsDropped() throws Exception {
        File text = new File(dir, "notes.txt");
        Files.writeString(text.toPath(), "x");

        drop(text);

        // No CSV is written, so notes.txt stays the only entry.
        assertEquals(1, dir.list().length);
        assertEquals(List.of(ERROR), titles());
    }

    @Test
    void windowShowsErrorAndStopsBatchOnBrokenWorkbook() throws Exception {
        File broken = new File(dir, "broken.xlsx");
        Files.writeString(broken.toPath(), "not a workbook");
        File book = workbook("book.xlsx", "Sheet1", "a");

        drop(broken, book);

        // The broken workbook comes first, and its failure ends the batch before book.xlsx is
        // reached.
        assertFalse(new File(dir, "book_Sheet1.csv").exists());
        assertEquals(List.of(ERROR), titles());
    }

    @Test
    void commandLineConvertsEachSheetAndKeepsOldCsv() throws Exception {
        File first = new File(dir, "first.xlsx");
        Date date = new GregorianCalendar(2024, 0, 2).getTime();
        try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(first)) {
            Sheet sheet = workbook.createSheet("Data");
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("say \"hi\"");
            row.createCell(1).setCellValue(5);
            row.createCell(2).setCellValue(true);
            row.createCell(3).setCellFormula("B1*2");
            row.createCell(4).setCellValue(12345678);
            // Row 3 stays absent; row 4 leaves B4 blank.
            Row gap = sheet.createRow(3);
            gap.createCell(0).setCellValue("x");
            gap.createCell(2).setCellFormula("B1*2");
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat((short) 14);
            gap.createCell(3).setCellValue(date);
            gap.getCell(3).setCellStyle(dateStyle);
            workbook.createSheet("Empty");
            // Stores computed results for the formula cells in the file before it is written.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.write(out);
        }
        File second = workbook("second.xlsx", "\u30c7\u30fc\u30bf", "\u65e5\u672c");
        // A CSV with the target name already exists, so the run must move it aside rather than
        // overwrite it.
        Files.writeString(new File(dir, "first_Data.csv").toPath(), "before");
        // This path is never created, so main should report it on stderr and carry on with
        // second.xlsx.
        String missing = new File(dir, "missing.xlsx").getPath();

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captures stderr as UTF-8 so the non-ASCII message can be matched; the original stream is
        // restored in finally.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            XlsxToCsv.main(new String[] { first.getPath(), missing, second.getPath() });
        } finally {
            System.setErr(err);
        }

        // In row 1 the quotes in say "hi" are doubled inside the quoted field, 5 prints as 5.0,
        // B1*2 gives 10.0, and 12345678 prints as 12345678.0 with no exponent. The absent row 3
        // yields no line, blank B4 leaves an empty field, and D4 is expected as Date.toString().
        assertEquals(List.of("\"say \"\"hi\"\"\",5.0,true,10.0,12345678.0", "\"x\",,10.0," + date), csv("first_Data.csv"));
        // A sheet with no rows still produces a CSV, just an empty one.
        assertEquals(List.of(), csv("first_Empty.csv"));
        assertEquals(List.of("\"\u65e5\u672c\""), csv("second_\u30c7\u30fc\u30bf.csv"));
        // The earlier CSV is renamed with _old_ followed by an 8-digit and a 6-digit group.
        File[] old = dir.listFiles((d, name) -> name.matches("first_Data_old_\\d{8}_\\d{6}\\.csv"));
        assertEquals(1, old.length);
        assertEquals("before", Files.readString(old[0].toPath()));
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains(
                "\u30d5\u30a1\u30a4\u30eb\u304c\u898b\u3064\u304b\u3089\u306a\u3044\u304b\u3001.xlsx\u3067\u306f\u3042\u308a\u307e\u305b\u3093: " + missing));
        // Only one success dialog is shown, even though one path was missing.
        assertEquals(List.of(SUCCESS), titles());
    }

    @Test
    void convertExcelToCsvWritesEverySheet() throws Exception {
        XlsxToCsv.convertExcelToCsv(workbook("one.xlsx", "Sheet1", "a"));

        assertEquals(List.of("\"a\""), csv("one_Sheet1.csv"));
        assertEquals(List.of(SUCCESS), titles());
    }

    @Test
    void unreadableFileStopsTheBatch() throws Exception {
        File book = workbook("book.xlsx", "Sheet1", "a");

        // A nonexistent first file raises an error dialog and stops the batch. Unlike main above,
        // where a missing path is only reported on stderr.
        XlsxToCsv.processFiles(List.of(new File(dir, "gone.xlsx"), book));

        assertFalse(new File(dir, "book_Sheet1.csv").exists());
        assertEquals(List.of(ERROR), titles());
    }
}
