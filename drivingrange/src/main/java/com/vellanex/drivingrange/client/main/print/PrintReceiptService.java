/*
 * A JavaFX Task that asks the shop resource for a receipt document, then on the FX thread renders
 * one receipt image per code and sends each receipt to the configured printer as its own print
 * job. The background thread polls until the FX-side work has finished and the job counter reaches
 * zero, then returns finishStatus. The shared atomic fields connect the background thread, the FX
 * thread and the print-service listener threads. Status messages are key strings such as
 * "printer_printing_sending", not display text.
 */
package com.vellanex.drivingrange.client.main.print;

import com.vellanex.drivingrange.shop.Basket;
import com.vellanex.drivingrange.shop.PrintCodes;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.UserType;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Transform;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintReceiptService extends Task<Boolean> {

    private static final Logger LOG = LoggerFactory.getLogger(PrintReceiptService.class);

    private final ShopResource resource;
    private final User user;
    private final int numberOfCodes;
    private final int uses;
    private final Basket basket;
    private final PrinterSettings printerSettings;
    /**
     * jobDone is set once the FX-side work has run or a listener reports a terminal event,
     * printingJobs counts jobs not yet handed off, and finishStatus starts false and becomes the
     * task's result.
     */
    private final AtomicBoolean jobDone = new AtomicBoolean();
    private final AtomicInteger printingJobs = new AtomicInteger();
    private final AtomicBoolean finishStatus = new AtomicBoolean();

    /**
     * Holds the chosen printer, roll width and locale, which together decide the page size and the
     * language of the receipt text.
     */
    public static class PrinterSettings {

        private final PrintService printer;
        private final PaperSize paper;
        private final Locale language;

        public PrinterSettings(PrintService printService, PaperSize paperSize, Locale locale) {
            this.printer = printService;
            this.paper = paperSize;
            this.language = locale;
        }

        PrintService getPrinter() {
            return printer;
        }

        PaperSize getPaper() {
            return paper;
        }

        Locale getLanguage() {
            return language;
        }
    }

    public PrintReceiptService(ShopResource shopResource, User user, int numberOfCodes, int uses, Basket basket, PrinterSettings settings) {
        this.resource = shopResource;
        this.user = user;
        this.numberOfCodes = numberOfCodes;
        this.uses = uses;
        this.basket = basket;
        this.printerSettings = settings;
    }

    /**
     * With no document, reports "error", waits five seconds so the message stays visible, and
     * returns false, since finishStatus was never set.
     */
    @Override
    protected Boolean call() throws Exception {

        updateMessage("printer_printing_prepare");
        Optional<PrintCodes> document = resource.generateReceipt(user, numberOfCodes, uses, basket);
        if (document.isPresent()) {
            PrintCodes codes = document.get();
            updateMessage("printer_printing_sending");
            // Rendering runs on the FX thread because JavaFX nodes must be snapshotted there.
            Platform.runLater(() -> {
                updateMessage("printer_printing_printing");
                List<Receipt> receipts = createReceiptsBook(codes);
                // The counter is set before any job is created, so a listener that sets jobDone
                // early cannot end the wait while jobs remain.
                printingJobs.set(receipts.size());
                // The result is true only when every code produced a receipt; for example, with
                // three codes and one IOException, there are two receipts and the result is false.
                finishStatus.set(receipts.size() == codes.getCodes().size());
                receipts.forEach(this::createPrintingJob);
                jobDone.set(true);
            });
            // The loop exits only after the FX block has finished and each createPrintingJob has
            // decremented the counter; with zero receipts, it exits right after the FX block.
            while (!jobDone.get() || printingJobs.get() > 0) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
        } else {
            updateMessage("error");
            TimeUnit.SECONDS.sleep(5);
        }
        return finishStatus.get();
    }

    /**
     * Each receipt gets its own DocPrintJob and listener, and the finally block decrements the
     * counter whether print succeeds or throws, so the poll loop in call can end.
     */
    private void createPrintingJob(Receipt receipt) {
        try {
            DocPrintJob printerJob = printerSettings.getPrinter().createPrintJob();
            printerJob.addPrintJobListener(jobListener());
            printerJob.print(new SimpleDoc(receipt, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null), null);
        } catch (PrintException exception) {
            finishStatus.set(false);
            LOG.error("Failed to create print job for {}", receipt, exception);
        } finally {
            printingJobs.decrementAndGet();
        }
    }

    /**
     * Builds one single-page Receipt per code, each with a fresh page format; a code whose layout
     * fails to load is logged and skipped, so the list can be shorter than the code list.
     */
    private List<Receipt> createReceiptsBook(PrintCodes codes) {
        List<Receipt> receipts = new ArrayList<>();
        int basketSize = getBasketSize();
        for (String code : codes.getCodes()) {
            PageFormat format = formatPrint(createPaper());
            Receipt receipt = new Receipt(format);

            // getBundle throws MissingResourceException if no bundle exists for that base name.
            ResourceBundle bundle = ResourceBundle.getBundle("com/vellanex/drivingrange/client/main/print/receipt", printerSettings.getLanguage());
            try {
                ReceiptPrint print = new ReceiptPrint(
                        bundle
                        , user.getClubName()
                        , code
                        , codes.getBasketPriceText()
                        , basketSize
                        , codes.getValidTo()
                        , uses
                );

                Pane printNode = print.getPrint();

                // The node is rendered at four times its size into a 1200 by 1144 pixel image, so
                // only the first 300 by 286 layout units of the node appear.
                WritableImage writableImage = new WritableImage(1200, 1144);
                SnapshotParameters params = new SnapshotParameters();
                params.setTransform(Transform.scale(4, 4));
                WritableImage image = printNode.snapshot(params, writableImage);
                BufferedImage printImage = SwingFXUtils.fromFXImage(image, null);
                receipt.add(new PrintableNode(printImage));
                receipts.add(receipt);
            } catch (IOException exception) {
                LOG.error("Cannot print: {}", code, exception);
            }
        }
        return receipts;
    }

    /**
     * For users of type USES the bucket size printed is always 1; for other users it comes from
     * the basket's index key.
     */
    private int getBasketSize() {
        return user.getUserType() == UserType.USES ? 1 : basket.getIndexKey();
    }

    private PageFormat formatPrint(Paper paper) {
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        return format;
    }

    /**
     * Page width is the roll width in millimetres divided by 0.32, and height keeps a 226 to 400
     * ratio: for 80 mm, the width is 250, the height is about 442.5, and the imageable area is 238
     * wide starting at (5, 5).
     */
    private Paper createPaper() {
        Paper paper = new Paper();
        double finalWidth = printerSettings.getPaper().getWidth() / 0.32;
        double finalHeight = 400 * (finalWidth / 226);
        paper.setSize(finalWidth, finalHeight);
        paper.setImageableArea(5, 5, finalWidth - 12, finalHeight);
        return paper;
    }

    /**
     * Every terminal event marks jobDone; failure, cancellation and needing attention also set
     * finishStatus to false, while a completed job leaves it as it was.
     */
    private PrintJobListener jobListener() {
        return new PrintJobListener() {
            @Override
            public void printDataTransferCompleted(PrintJobEvent pje) {
                PrintReceiptService.this.updateMessage("printer_printing_printing");
            }

            @Override
            public void printJobCompleted(PrintJobEvent pje) {
                PrintReceiptService.this.updateMessage("printer_printing_completed");
                PrintReceiptService.this.jobDone.set(true);
            }

            @Override
            public void printJobFailed(PrintJobEvent pje) {
                PrintReceiptService.this.updateMessage("printer_printing_failed");
                PrintReceiptService.this.finishStatus.set(false);
                PrintReceiptService.this.jobDone.set(true);
            }

            @Override
            public void printJobCanceled(PrintJobEvent pje) {
                PrintReceiptService.this.updateMessage("printer_printing_cancelled");
                PrintReceiptService.this.finishStatus.set(false);
                PrintReceiptService.this.jobDone.set(true);
            }

            @Override
            public void printJobNoMoreEvents(PrintJobEvent pje) {
                PrintReceiptService.this.jobDone.set(true);
            }

            @Override
            public void printJobRequiresAttention(PrintJobEvent pje) {
                PrintReceiptService.this.updateMessage("printer_printing_attention");
                PrintReceiptService.this.finishStatus.set(false);
                PrintReceiptService.this.jobDone.set(true);
            }
        };
    }

    /**
     * A Pageable whose page count equals the number of printables added, with every page sharing
     * the one format given at construction.
     */
    private static class Receipt implements Pageable {
        private final List<Printable> prints = new ArrayList<>();
        private final PageFormat pageFormat;

        Receipt(PageFormat format) {
            this.pageFormat = format;
        }

        void add(Printable printable) {
            prints.add(printable);
        }

        @Override
        public int getNumberOfPages() {
            return prints.size();
        }

        @Override
        public PageFormat getPageFormat(int pageIndex) {
            return pageFormat;
        }

        @Override
        public Printable getPrintable(int pageIndex) {
            return prints.get(pageIndex);
        }
    }

    /**
     * Draws the snapshot scaled so its width matches the imageable width, starting at the
     * imageable origin rounded up.
     */
    private static class PrintableNode implements Printable {
        private final BufferedImage image;

        PrintableNode(BufferedImage image) {
            this.image = image;
        }

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
            int x = (int) Math.ceil(pageFormat.getImageableX());
            int y = (int) Math.ceil(pageFormat.getImageableY());

            // Any non-negative index draws the same image; the page count is left to the Pageable
            // that hands out this printable.
            if (pageIndex < 0) {
                return NO_SUCH_PAGE;
            }

            // For example, an imageable width of 238 and an image width of 1200 give a ratio of
            // about 0.198, so the image is drawn at 238 minus 5 = 233 wide and 227 minus 5 = 222
            // high.
            double ratio = pageFormat.getImageableWidth() / image.getWidth();
            graphics.drawImage(image,
                    x,
                    y,
                    (int) Math.rint(image.getWidth() * ratio) - 5,
                    (int) Math.rint(image.getHeight() * ratio) - 5,
                    0,
                    0,
                    image.getWidth(),
                    image.getHeight(),
                    null,
                    null
            );

            return Printable.PAGE_EXISTS;
        }
    }
}
