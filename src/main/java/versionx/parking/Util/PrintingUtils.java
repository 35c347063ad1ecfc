/*
 * Builds ESC/POS byte streams for parking receipts and hands them to the Bluetooth printer thread
 * in PrintService. An entry slip starts as a '#'-joined string that ZXing turns into a QR bitmap;
 * that bitmap is resized, made grayscale, thresholded to one byte per pixel and packed into one
 * raster command per pixel row, then followed by text wrapped in alignment and size commands. Exit
 * receipts are text only. Both formats read their settings from the Login preferences, and
 * printEntrySlip stores the finished bytes on the application object before printData writes them
 * or starts a reconnect.
 */
package versionx.parking.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import versionx.parking.GetterSetter.FieldInfo;
import versionx.parking.GetterSetter.ParkingHistory;
import versionx.parking.GetterSetter.Print;
import versionx.parking.MyApplication;
import versionx.parking.Printing.PrintService;

public class PrintingUtils {


    private Context context;
    private SharedPreferences loginSp,bluetoothSp;

    /**
     * nWidthX and necl are derived once at field initialization (4+2 = 6 and 3+1 = 4), so later
     * changes to the two base fields do not update them.
     */
    private int nQrcodeWidth = 4;
    private int nErrorCorrectionLevel = 3;
    private int nWidthX = nQrcodeWidth+2;
    private int necl = nErrorCorrectionLevel+1;
    private int printerInch;
    /**
     * Column width in characters used by the dash, left/right and centering helpers to size their
     * lines.
     */
    private int totalTextLen, actualCharLen;

    /**
     * Opens both preferences files up front; every format and print method reads loginSp or
     * bluetoothSp, so they depend on this constructor having run.
     */
    public PrintingUtils(Context ctx) {
        context = ctx;

        loginSp = context.getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        bluetoothSp=context.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);
    }

    /**
     * Returns UTF-8 as soon as any character lies above 0xFF (outside Latin-1); otherwise null, so
     * encodeAsBitmap passes no hints to ZXing. Example: "d1#KA01" returns null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    // Bitmap to Printer Picture
    byte[] POS_PrintBWPic(Bitmap mBitmap,int nWidth,int nMode)  {
        // bitmap size x8
        nWidth = ((nWidth+7)/8)*8;
        // Height keeps the bitmap's aspect ratio and is rounded up to a multiple of 8. Example:
        // nWidth 300 becomes 304 on the line above, and a 300x300 bitmap gives (304*300/300+7)/8*8
        // = 304. If the width already matches, no resize happens and this height goes unused.
        int nHeight = (nWidth * mBitmap.getHeight()/mBitmap.getWidth() + 7)/8*8;
        if(mBitmap.getWidth() != nWidth)
            mBitmap = ImageProcessing.resizeImage(mBitmap,nWidth, nHeight);
        // The threshold reads only the low 8 bits (blue channel) of each ARGB pixel, so it relies
        // on this step having made that channel carry the gray level.
        mBitmap = ImageProcessing.toGrayscale(mBitmap);
        byte[] data = thresholdToBWPix(mBitmap);
        byte[] mPrintJobBuff = eachLinePixToCmd(data, nWidth, nMode);
        return mPrintJobBuff;
    }

    /**
     * Produces one byte per pixel in row-major order, 1 for black and 0 for white, with the same
     * length as the pixel count.
     */
    private byte[] thresholdToBWPix(Bitmap mBitmap) {
        int[] pixels = new int[mBitmap.getWidth() * mBitmap.getHeight()];
        byte[] data = new byte[mBitmap.getWidth() * mBitmap.getHeight()];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        format_K_threshold(pixels, mBitmap.getWidth(), mBitmap.getHeight(), data);
        return data;
    }

    // Pixels not brighter than the average become black (1), the rest white (0)
    public static void format_K_threshold(int[] orgpixels, int xsize, int ysize, byte[] despixels) {
        int graytotal = 0;
        int k = 0;
        for (int i = 0; i < ysize; i++) {
            for (int j = 0; j < xsize; j++) {
                graytotal += orgpixels[k] & 0xFF;
                k++;
            }
        }
        // Integer average of the low bytes: pixels 10, 20, 30 and 40 average 25, so 10 and 20
        // become black. A zero-width or zero-height image divides by zero and throws
        // ArithmeticException.
        int grayave = graytotal / ysize / xsize;
        k = 0;
        for (int i = 0; i < ysize; i++) {
            for (int j = 0; j < xsize; j++) {
                // Strictly greater than the average means white, so a pixel exactly at the average
                // prints black.
                if ((orgpixels[k] & 0xFF) > grayave) {
                    despixels[k] = 0;
                } else {
                    despixels[k] = 1;
                }
                k++;
            }
        }
    }

    // Packs each pixel row into a GS v 0 raster image command, 8 pixels per byte
    private byte[] eachLinePixToCmd(byte[] src, int nWidth, int nMode) {
        // Each table maps a 0/1 pixel to its bit weight, from 0x80 for the leftmost pixel down to
        // 0x02; the eighth pixel is added directly as bit 0. Example: pixels 1,0,0,0,0,0,0,1 pack
        // to 0x81.
        int[] p0 = {0, 0x80};
        int[] p1 = {0, 0x40};
        int[] p2 = {0, 0x20};
        int[] p3 = {0, 0x10};
        int[] p4 = {0, 0x08};
        int[] p5 = {0, 0x04};
        int[] p6 = {0, 0x02};
        // Assumes src rows are exactly nWidth pixels and nWidth is a multiple of 8; otherwise
        // bytes drift across rows. Example: nWidth 304 gives 38 data bytes per row.
        int nHeight = src.length / nWidth;
        int nBytesPerLine = nWidth / 8;
        // Each row gets its own 8-byte header: mode bit 0 only, width in bytes little-endian (38
        // gives 0x26, 0x00), then height 1 as 0x01, 0x00, followed by the row's data bytes.
        int nLineLen = nBytesPerLine + 8;
        byte[] data = new byte[nHeight * nLineLen];
        int k = 0;
        for (int i = 0; i < nHeight; i++) {
            int offset = i * nLineLen;
            data[offset + 0] = 0x1D;
            data[offset + 1] = 0x76;
            data[offset + 2] = 0x30;
            data[offset + 3] = (byte) (nMode & 0x01);
            data[offset + 4] = (byte) (nBytesPerLine % 0x100);
            data[offset + 5] = (byte) (nBytesPerLine / 0x100);
            data[offset + 6] = 0x01;
            data[offset + 7] = 0x00;
            for (int j = 0; j < nBytesPerLine; j++) {
                data[offset + 8 + j] = (byte) (p0[src[k]] + p1[src[k + 1]] + p2[src[k + 2]] + p3[src[k + 3]]
                        + p4[src[k + 4]] + p5[src[k + 5]] + p6[src[k + 6]] + src[k + 7]);
                k += 8;
            }
        }
        return data;
    }

    /**
     * Renders every module of the ZXing matrix as one black or white ARGB pixel; the bitmap takes
     * the matrix size, which can differ from the requested size. Null contents or an unsupported
     * format return null, while WriterException reaches the caller.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth,
                                        int desiredHeight) throws WriterException {

        if (contents == null)
            return null;

        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth,
                    desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    /**
     * Returns a 3-byte command: ESC a n for the three alignments, or ESC ! n for the styles, with
     * n 0x08 for bold, 0x30 for large, 0x20 for medium, 0x80 for underline and 0 otherwise. Each
     * ESC ! replaces the whole mode byte, so styles do not combine: bold followed by large leaves
     * only large. A null key throws NullPointerException in the string switch.
     */
    public static byte[] alignText(String key) {
        byte[] printBytes={0x1B, 0x21, 0x00};  // 0- normal size text
        // A fresh array on each call, so setting bits in index 2 never carries over into later
        // calls.
        byte[] normaltext = {0x1B, 0x21, 0x00};

        switch (key) {
            case Global.ALIGN_LEFT:
                printBytes = new byte[]{0x1B, 0x61, 0x00};
                break;
            case Global.ALIGN_CENTER:
                printBytes = new byte[]{0x1B, 0x61, 0x01};
                break;
            case Global.RIGHT_ALIGN:
                printBytes=new byte[]{0x1B, 0x61, 0x02};
                break;
            case Global.BOLD:
                printBytes = normaltext;
                printBytes[2] = (byte) (printBytes[2] | 0x08);
                break;
            case Global.SIZE_LARGE: //double height and width
                printBytes = normaltext;
                printBytes[2] = (byte) (printBytes[2] | 0x10 | 0x20);
                break;
            case Global.SIZE_MEDIUM: //double width
                printBytes = normaltext;
                printBytes[2] = (byte) (printBytes[2] | 0x20);
                break;
            case Global.SIZE_NORMAL:
                printBytes = normaltext;
                break;
            case Global.UNDERLINE:
                printBytes = normaltext;
                printBytes[2] = (byte) (printBytes[2] | 0x80);
                break;
            default:
                printBytes = normaltext;
                break;
        }
        return printBytes;
    }

    /**
     * Returns a string of totalTextLen hyphens.
     */
    private String getLineDashes() {
        char[] chars = new char[totalTextLen];
        Arrays.fill(chars, '-');
        String line_dashes = new String(chars);
        return line_dashes;
    }

    /**
     * Two bytes, ESC i.
     */
    private byte[] getLineCutterBytes() {
        byte[] cmd={0x1B,0x69};
        return cmd;
    }

    /**
     * Fills the gap between the two texts with spaces up to totalTextLen. Example: width 32 with
     * "IN" and "10:00" inserts 25 spaces. If both texts together already reach the width, no
     * spaces are added and the line is simply the two joined.
     */
    private String printTextLeftRight(String text_left, String text_right) {
        String col_data = "";
        StringBuilder line = new StringBuilder();
        line.insert(0, text_left);
        while (col_data.length() < totalTextLen - (text_right.length() + text_left.length())) {
            col_data += " ";
        }
        line.insert(text_left.length(), col_data);
        line.insert(col_data.length() + text_left.length(), text_right);
        return line.toString();
    }

    private String[] getMessageArray(String text_message) {
        // Splits on both LF and CRLF; String.split drops trailing empty lines.
        String[] msgArray = text_message.split("\\r?\\n");
        return msgArray;
    }

    private String textAlignCenter(String text_message) {
        char[] chars = new char[totalTextLen];
        Arrays.fill(chars, ' ');
        String blank = new String(chars);
        StringBuilder sb = new StringBuilder(blank);
        // Overwrites the middle of a blank line of totalTextLen spaces. Example: width 32 and a
        // 10-character message replace positions 11 to 21. A message longer than the width gives a
        // negative start and throws StringIndexOutOfBoundsException.
        sb.replace((sb.length() - text_message.length()) / 2, +(sb.length() - text_message.length()) / 2 + text_message.length(), text_message);
        return sb.toString();
    }

    //Entry Slip
    public void printEntrySlip(byte[] cmdBytes) {
        // The slip is kept on the application object before sending, so it stays available even
        // when printData only starts a reconnect or shows a toast and writes nothing.
        MyApplication myApplication = ((MyApplication) context.getApplicationContext());
        Print print = new Print();
        print.setBuf(cmdBytes);
        myApplication.setPrint(print);
        printData(cmdBytes);
    }

    /**
     * A null or still-connecting worker shows the wait toast. A connected worker gets a CMD_WRITE
     * of the whole array (offset 0, full length). A disconnected worker with a saved address
     * reconnects, and these bytes are not sent by this call. With no saved address, the user is
     * told to connect from settings.
     */
    private void printData(byte[] bytes) {
        if (PrintService.workThread!=null && !PrintService.workThread.isConnecting()){
            if (PrintService.workThread.isConnected()) {
                Bundle data = new Bundle();
                data.putByteArray( "bytespara1", bytes);
                data.putInt("intpara1", 0);
                data.putInt("intpara2", bytes.length);
                PrintService.workThread.handleCmd(PrintService.WorkThread.CMD_WRITE, data);
            }
            else if(!bluetoothSp.getString(Global.BLUETOOTH_ADDRESS,"").isEmpty()){
                PrintService.workThread.connectBt(bluetoothSp.getString(Global.BLUETOOTH_ADDRESS,""));
            }else{
                Toast.makeText(context,"Please connect to the printer from settings menu",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context,"Wait, Bluetooth is being connected",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects the map keys reg, typ, aId, in, ch and cNm. A missing key throws
     * NullPointerException, and a non-numeric typ or in throws NumberFormatException; neither is
     * caught here. After an IOException or WriterException, whatever was already written is
     * returned.
     */
    public byte[] entryReceiptFormat(Map<String, Object> parkedvehicle, String companyKey, String docId, List<FieldInfo> fields) {
        ByteArrayOutputStream receiptBytes = new ByteArrayOutputStream();
        Bitmap myBitmap = null;

        try {
            String vehNum = " Veh# " + parkedvehicle.get("reg").toString();
            String vtyp = parkedvehicle.get("typ").toString();

            int typ=Integer.valueOf(vtyp);
            String aId=parkedvehicle.get("aId").toString();
            long in =Long.valueOf(parkedvehicle.get("in").toString());
            // Example: docId d1, companyKey c1, aId a1, reg KA01, typ 2, in 1000 and ch 20 give
            // d1#c1#a1#KA01#2#1000#20.
            String qrContent = docId+"#" + companyKey + "#" + aId + "#" + parkedvehicle.get("reg")+"#"+typ+"#"+in+"#"+parkedvehicle.get("ch");
            // printed width of the QR code
            int sizeInDps= 300;
            if (!loginSp.getString(Global.QRCODE_SIZE,"L").equalsIgnoreCase("L")) {
                sizeInDps= 200;
            }
            // The QR code is always encoded at 300x300 and only rescaled when it is printed, to
            // 304 dots wide for L (300 rounded up to a multiple of 8) or 200 otherwise.
            myBitmap = encodeAsBitmap(qrContent, BarcodeFormat.QR_CODE, 300, 300);
            byte[] qrCodeByteBitmap= POS_PrintBWPic(myBitmap, sizeInDps,0);
            // Centering is set before the raster data so the QR image prints centered.
            receiptBytes.write(alignText(Global.ALIGN_CENTER));
            receiptBytes.write(qrCodeByteBitmap);

            String printed_inc_exit_time=" IN: " + Common.formatDateTimeSecs(Long.valueOf(parkedvehicle.get("in").toString()));
            String printed_comp_name=" Company: " + parkedvehicle.get("cNm").toString() ;
            // With company key "pp" the company name prints without its label.
            if (companyKey.equalsIgnoreCase("pp")) {
                printed_comp_name=parkedvehicle.get("cNm").toString() ;
            }
            receiptBytes.write(alignText(Global.ALIGN_CENTER));
            receiptBytes.write(alignText(Global.SIZE_LARGE));
            receiptBytes.write(vehNum.getBytes());
            // Size is reset to normal before the line feed, so only the vehicle number prints
            // large.
            receiptBytes.write(alignText(Global.SIZE_NORMAL));
            receiptBytes.write("\n".getBytes());
            receiptBytes.write(printed_inc_exit_time.getBytes());
            receiptBytes.write("\n".getBytes());
            receiptBytes.write(printed_comp_name.getBytes());
            receiptBytes.write("\n".getBytes());

            for (FieldInfo field : fields) {
                // Each field applies its own size code; the reset after the loop makes the footer
                // and branding print at normal size whatever the last field used.
                receiptBytes.write(alignText(field.getSize()));
                String f= field.getNm()+": "+field.getValue();
                receiptBytes.write(f.getBytes());
                receiptBytes.write("\n".getBytes());
            }
            receiptBytes.write(alignText(Global.SIZE_NORMAL));
            if(!loginSp.getString(Global.PRINT_SLIP_FOOTER_TEXT,"").isEmpty()){
                receiptBytes.write("\n".getBytes());
                receiptBytes.write(loginSp.getString(Global.PRINT_SLIP_FOOTER_TEXT,"").getBytes());
                receiptBytes.write("\n".getBytes());
            }
            receiptBytes.write(loginSp.getString(Global.BRANDING_MSG,"").getBytes());
            // The four line feeds advance the paper so the end of the text clears the printer.
            receiptBytes.write("\n\n\n\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return receiptBytes.toByteArray();
    }

    /**
     * Needs parking.in and parking.out to be non-null; the extra details print at medium size only
     * when additionalSB is non-empty. The amount prints as a bare integer, so 50 becomes
     * Amount:50.
     */
    public byte[] exitReceiptFormat(ParkingHistory parking, StringBuilder additionalSB, int payAmount) {
        ByteArrayOutputStream receiptBytes = new ByteArrayOutputStream();

        try {
            receiptBytes.write("\n".getBytes());
            String vNum = "Veh#:"+" "+ parking.reg;
            String vIn = "ENTRY:" + " " + Common.formatDateTime(parking.in.getDt());
            String vOut = "EXIT:"+" " + Common.formatDateTime(parking.out.getDt());
            String vAmt = "Amount:" + payAmount;

            receiptBytes.write(alignText(Global.ALIGN_CENTER));
            receiptBytes.write(alignText(Global.SIZE_LARGE));
            receiptBytes.write(vNum.getBytes());
            receiptBytes.write("\n".getBytes());
            receiptBytes.write(alignText(Global.SIZE_NORMAL));
            receiptBytes.write(vIn.getBytes());
            receiptBytes.write("\n".getBytes());
            receiptBytes.write(vOut.getBytes());
            receiptBytes.write("\n".getBytes());
            if (!additionalSB.toString().isEmpty()) {
                receiptBytes.write(alignText(Global.SIZE_MEDIUM));
                receiptBytes.write(additionalSB.toString().getBytes());
                receiptBytes.write("\n".getBytes());
            }
            receiptBytes.write(alignText(Global.SIZE_LARGE));
            receiptBytes.write(vAmt.getBytes());
            // Normal size is restored before the line feed and the branding text, so only the
            // amount prints large.
            receiptBytes.write(alignText(Global.SIZE_NORMAL));
            receiptBytes.write("\n".getBytes());
            receiptBytes.write(loginSp.getString(Global.BRANDING_MSG,"").getBytes());
            receiptBytes.write("\n\n\n\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return receiptBytes.toByteArray();
    }


}
