/*
 * Converts every sheet of one or more .xlsx workbooks into its own CSV file, written beside the
 * workbook. The window's drop handler and main's argument mode each keep only names ending in
 * ".xlsx" and pass the list to processFiles. processFiles opens each workbook, moves any existing
 * CSV of the same name aside under a timestamped name, and writes one line per stored row, with
 * each cell turned into text by getCellValueAsString. File and sheet counts, and whether anything
 * was moved aside, are kept across the loop and shown in one summary dialog when a display exists.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The frame holds only a label and a drop target; conversion is static so the argument mode can
 * run it without creating a window.
 */
public class XlsxToCsv extends JFrame {

    private static final long serialVersionUID = 1L;

    public XlsxToCsv() {
        setTitle("Excel to CSV Converter");
        setSize(400, 250);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        JLabel label = new JLabel(
            "<html><div style='text-align: center;'>\u3053\u3053\u306b .xlsx \u30d5\u30a1\u30a4\u30eb\u3092<br>\u30c9\u30e9\u30c3\u30b0\uff06\u30c9\u30ed\u30c3\u30d7\u3057\u3066\u304f\u3060\u3055\u3044</div></html>",
            SwingConstants.CENTER);
        
        label.setFont(new Font("MS Gothic", Font.BOLD, 14));
        add(label, BorderLayout.CENTER);

        new DropTarget(this, new DropTargetAdapter() {
            @SuppressWarnings("unchecked")
			@Override
            public void drop(DropTargetDropEvent event) {
                try {
                    // The drop must be accepted before getTransferData is called, or the transfer
                    // data cannot be read.
                    event.acceptDrop(DnDConstants.ACTION_COPY);
                    Transferable transferable = event.getTransferable();
                    
                    // An unsupported flavor throws here and is reported by the catch below.
                    List<File> droppedFiles = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    // The drop is marked complete before converting, so the drag source is
                    // released at once; the conversion then runs inside this callback on the event
                    // thread, and the window does not respond until it ends.
                    event.dropComplete(true);
                    List<File> targetFiles = new ArrayList<>();
                    
                    for (File file : droppedFiles) {
                        // The check is case-sensitive, so "BOOK.XLSX" is skipped.
                        if (file.getName().endsWith(".xlsx")) {
                            targetFiles.add(file);
                        }
                    }

                    if (!targetFiles.isEmpty()) {
                        processFiles(targetFiles);
                    } else {
                        JOptionPane.showMessageDialog(XlsxToCsv.this, "\u6709\u52b9\u306a .xlsx \u30d5\u30a1\u30a4\u30eb\u304c\u3042\u308a\u307e\u305b\u3093\u3002", "\u30a8\u30e9\u30fc", JOptionPane.WARNING_MESSAGE);
                    }

                } catch (Exception e) {
                    // IOException is handled inside processFiles, so this mainly reports flavor
                    // errors and runtime failures from the conversion.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(XlsxToCsv.this, "\u5909\u63db\u4e2d\u306b\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f:\n" + e.getMessage(), "\u30a8\u30e9\u30fc", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    /**
     * 複数のExcelファイルを変換し、処理ファイル数・シート数の累計を表示する
     * @param excelFiles 変換するExcelファイルのリスト
     */
    public static void processFiles(List<File> excelFiles) {
    	// Taken from the list size, not counted on success; this still matches the converted count
    	// because any failure returns before the summary.
    	int totalFiles = excelFiles.size();
    	int totalSheets = 0; 
    	boolean anyBackedUp = false;
    	File lastParentDir = null;
    	
    	for (File excelFile : excelFiles) {
	    	// Each CSV goes beside its own workbook, but the summary names only the last
	    	// workbook's directory. For a bare name such as "a.xlsx", getParentFile is null, so
	    	// the CSV resolves against the working directory and the summary is skipped.
	    	lastParentDir = excelFile.getParentFile();
	        // Only a trailing ".xlsx" is removed, e.g. "q.xlsx.xlsx" becomes "q.xlsx".
	        String baseName = excelFile.getName().replaceAll("\\.xlsx$", "");
	
	        try (FileInputStream fis = new FileInputStream(excelFile);
	                Workbook workbook = new XSSFWorkbook(fis)) {
	
	            for (Sheet sheet : workbook) {
	            	String sheetName = sheet.getSheetName();
	                // Workbook "sales.xlsx" with sheet "Q1" gives "sales_Q1.csv".
	                File csvFile = new File(lastParentDir, baseName + "_" + sheetName + ".csv");

	                if (csvFile.exists()) {
	                	// The timestamp has one-second resolution, so it separates backups only
	                	// when runs are at least a second apart.
	                	String timestamp = LocalDateTime.now()
	                	        .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
	                	File oldFile = new File(lastParentDir, baseName + "_" + sheetName + "_old_" + timestamp + ".csv");
	                	
	                	// A failed move throws, so the existing CSV is never overwritten unsaved.
	                	Files.move(csvFile.toPath(), oldFile.toPath());
	                	anyBackedUp = true;
	                }
	
	                // FileOutputStream truncates csvFile, which is why any existing file is moved
	                // first.
	                try (BufferedWriter writer = new BufferedWriter(
	                        new OutputStreamWriter(new FileOutputStream(csvFile), Charset.forName("MS932")))) {
	
	                    // The sheet iterator yields only rows that exist in the file, so an absent
	                    // row writes no line; cells are read by index, so an absent cell writes an
	                    // empty field and later values keep their columns.
	                    for (Row row : sheet) {
	                        List<String> values = new ArrayList<>();
	                        // getLastCellNum is one past the last cell index, or -1 for a row
	                        // without cells; then the loop does not run and an empty line is
	                        // written. Values in A and C only give "a,,c".
	                        for (int i = 0; i < row.getLastCellNum(); i++) {
	                            values.add(getCellValueAsString(row.getCell(i)));
	                        }
	                        writer.write(String.join(",", values));
	                        writer.newLine();
	                    }
	                }
	                // Counted only after the writer has closed without error.
	                totalSheets++;
	            }
	
	            System.out.println("\u5909\u63db\u5b8c\u4e86: " + excelFile.getName());
	
	        } catch (IOException ex) {
	            ex.printStackTrace();
	            if (!GraphicsEnvironment.isHeadless()) {
	            	JOptionPane.showMessageDialog(null, "\u30d5\u30a1\u30a4\u30eb\u306e\u8aad\u307f\u66f8\u304d\u306b\u5931\u6557\u3057\u307e\u3057\u305f (" + excelFile.getName() + "):\n" + ex.getMessage(), "\u30a8\u30e9\u30fc", JOptionPane.ERROR_MESSAGE);
	            }
	            // Returning ends the batch, so later files are not converted and the summary
	            // dialog is not shown.
	            return;
	        }
    	}
        
        // 全ファイル処理完了後に結果を表示
        if (!GraphicsEnvironment.isHeadless() && lastParentDir != null) {
	    	StringBuilder msg = new StringBuilder("<html><body>");
	        msg.append("\u4e00\u62ec\u5909\u63db\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\uff01<br>");
	        msg.append("\u51e6\u7406\u30d5\u30a1\u30a4\u30eb\u6570: ").append(totalFiles).append(" \u4ef6 (\u7dcf\u30b7\u30fc\u30c8\u6570: ").append(totalSheets).append(")<br>");
	        msg.append("\u51fa\u529b\u5148: ").append(lastParentDir.getAbsolutePath());
	
	        // Set when any sheet's CSV was moved aside in this batch, adding the red note to the
	        // summary.
	        if (anyBackedUp) {
	            msg.append("<br><br><span style='color:red; font-size:14px;'><b>\u203b\u540c\u540d\u30d5\u30a1\u30a4\u30eb\u304c\u5b58\u5728\u3057\u305f\u305f\u3081\u3001\u53e4\u3044\u30d5\u30a1\u30a4\u30eb\u306f<br>\u300c_old_\u30bf\u30a4\u30e0\u30b9\u30bf\u30f3\u30d7\u300d\u4ed8\u304d\u3067\u9000\u907f\u3057\u307e\u3057\u305f\u3002</b></span>");
	        }
	        msg.append("</body></html>");
	
	        JOptionPane.showMessageDialog(null, msg.toString(), "\u6210\u529f", JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    
    
    /**
     * 1つのExcelファイルをCSVに変換する（processFiles を利用）
     */
    public static void convertExcelToCsv(File excelFile) {
        // Goes through processFiles so a single file gets the same backup handling and summary
        // dialog.
        List<File> singleList = new ArrayList<>();
        singleList.add(excelFile);
        processFiles(singleList);
    }

    /**
     * セルの値をCSV出力用の文字列に変換する
     */
    private static String getCellValueAsString(Cell cell) {
        // A missing cell becomes an empty field, keeping the column positions.
        if (cell == null)
            return "";

        CellType cellType = cell.getCellType();
        // For a formula, the last cached result is written; the formula is not evaluated again
        // here.
        if (cellType == CellType.FORMULA) {
            cellType = cell.getCachedFormulaResultType();
        }

        switch (cellType) {
            case STRING:
                // Only text is quoted, with inner quotes doubled, so commas or quotes in text do
                // not split fields: He said "hi" becomes "He said ""hi""".
                return "\"" + cell.getStringCellValue().replace("\"", "\"\"") + "\"";
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // A date-formatted number is written using Date.toString.
                    return cell.getDateCellValue() != null ? cell.getDateCellValue().toString() : "";
                }
                // Doubles print with a decimal part, e.g. 5 becomes "5.0"; from 10^7 up, where
                // Double.toString uses an exponent, plain digits are written instead, e.g. 12345678
                // becomes "12345678.0". Values below 10^-3 keep the exponent.
                double value = cell.getNumericCellValue();
                if (Math.abs(value) >= 1e7) {
                    BigDecimal plain = BigDecimal.valueOf(value);
                    // Double.toString gives "1.0E7" for 1e7, so the BigDecimal has scale -6;
                    // raising the scale to at least 1 gives "10000000.0". Raising a scale never
                    // needs rounding, so setScale cannot throw here.
                    return plain.setScale(Math.max(1, plain.scale())).toPlainString();
                }
                return String.valueOf(value);
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case BLANK:
                return "";
            // Cached error results and any other type become an empty field.
            default:
                return "";
        }
    }
    /**
     * プログラムのエントリーポイント。
     */
    public static void main(String[] args) {
        // With arguments, no window is created; files are converted straight away.
        if (args.length > 0) {
            System.out.println("--- \u30d1\u30e9\u30e1\u30fc\u30bf\u30e2\u30fc\u30c9\u3067\u5b9f\u884c\u3057\u307e\u3059 ---");
            List<File> argFiles = new ArrayList<>();
            for (String arg : args) {
                File file = new File(arg);
                // Missing paths and names not ending in ".xlsx" are reported on stderr and
                // skipped.
                if (file.exists() && file.getName().endsWith(".xlsx")) {
                    argFiles.add(file);
                } else {
                    System.err.println("\u30d5\u30a1\u30a4\u30eb\u304c\u898b\u3064\u304b\u3089\u306a\u3044\u304b\u3001.xlsx\u3067\u306f\u3042\u308a\u307e\u305b\u3093: " + arg);
                }
            }
            // If no argument is valid, nothing is converted and no dialog appears.
            if (!argFiles.isEmpty()) processFiles(argFiles);
        } else {
            try {
                // If the system look and feel cannot be set, the default one is kept.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {}
            // The window is built on the event thread, where Swing components are meant to be
            // created.
            SwingUtilities.invokeLater(() -> new XlsxToCsv().setVisible(true));
        }
    }
}
