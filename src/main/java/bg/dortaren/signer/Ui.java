/*
 * Defines the hooks the server calls for status and error messages, picking one certificate from
 * several, confirming a signing request and asking for a PIN. create picks Headless, which prints
 * to the console and answers from environment variables, or Swing, which shows a tray icon and
 * modal dialogs. Swing runs each dialog on the event dispatch thread through onEdt and blocks the
 * calling thread until the user answers. A failure there reads as null, which callers treat as
 * cancel or refusal.
 */
package bg.dortaren.signer;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Потребителски интерфейс: трей икона, избор на удостоверение, потвърждение и ПИН. */
abstract class Ui {
    abstract void status(String text);
    abstract void error(String text);
    abstract Keys.Entry choose(List<Keys.Entry> options);
    /** Потвърждение от потребителя преди подписване. */
    abstract boolean confirm(String prompt, String origin, Keys.Entry entry);
    /** ПИН с дадената подкана; null при отказ. */
    abstract char[] pin(String prompt);

    static Ui create(boolean headless) {
        return headless || GraphicsEnvironment.isHeadless() ? new Headless() : new Swing();
    }

    /**
     * Returns the first CN value of the subject name, or of the issuer when issuer is true. It
     * falls back to the whole RFC 2253 name when no CN exists and to ? when parsing fails; for
     * example CN=Test User,O=Org gives Test User.
     */
    static String cn(X509Certificate certificate, boolean issuer) {
        try {
            String dn = issuer ? certificate.getIssuerX500Principal().getName()
                    : certificate.getSubjectX500Principal().getName();
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return String.valueOf(rdn.getValue());
                }
            }
            return dn;
        } catch (Exception e) {
            return "?";
        }
    }

    /** Без прозорец: конзола и променливи на средата (за тестове). */
    static final class Headless extends Ui {
        void status(String text) { System.out.println(text); }
        void error(String text) { System.err.println(text); }
        /**
         * Always picks the first entry; getSigner calls this only with a non-empty list.
         */
        Keys.Entry choose(List<Keys.Entry> options) { return options.get(0); }
        boolean confirm(String prompt, String origin, Keys.Entry entry) {
            System.out.println("confirm: " + prompt + " · " + origin + " · " + cn(entry.cert, false));
            // Confirms unless DORTAREN_SIGNER_TEST_CONFIRM is exactly no, so an unset variable
            // means yes.
            return !"no".equals(System.getenv("DORTAREN_SIGNER_TEST_CONFIRM"));
        }
        char[] pin(String prompt) {
            // An unset variable returns null, which stands for a cancelled PIN prompt.
            String variable = System.getenv("DORTAREN_SIGNER_TEST_PIN");
            return variable == null ? null : variable.toCharArray();
        }
    }

    /**
     * icon stays null when the system has no tray or adding the icon fails, and status then does
     * nothing.
     */
    static final class Swing extends Ui {
        TrayIcon icon;

        Swing() {
            if (!SystemTray.isSupported()) {
                return;
            }
            try {
                BufferedImage image = new BufferedImage(
                        16, 16, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                // Draws the tray image: a 16×16 green rounded square.
                graphics.setColor(new Color(0x7C, 0xC8, 0x6E));
                graphics.fillRoundRect(1, 1, 14, 14, 4, 4);
                graphics.dispose();
                PopupMenu menu = new PopupMenu();
                MenuItem quit = new MenuItem("Изход");
                // The quit item ends the whole JVM, server included.
                quit.addActionListener(event -> System.exit(0));
                menu.add(quit);
                icon = new TrayIcon(image, Main.PRODUCT, menu);
                icon.setImageAutoSize(true);
                SystemTray.getSystemTray().add(icon);
            } catch (AWTException e) {
                icon = null;
            }
        }

        void status(String text) {
            if (icon != null) {
                icon.setToolTip(text);
            }
        }

        void error(String text) {
            // Blocks the caller until the message is dismissed; main calls this before it returns
            // when no port is free.
            onEdt(() -> {
                JOptionPane.showMessageDialog(null, text, Main.PRODUCT, JOptionPane.ERROR_MESSAGE);
                return null;
            });
        }

        Keys.Entry choose(List<Keys.Entry> options) {
            return onEdt(() -> {
                // Each label shows the subject CN, the issuer CN and the expiry date as
                // day.month.year, in the same order as options.
                String[] lines = options.stream().map(entry ->
                        cn(entry.cert, false) + "  —  " + cn(entry.cert, true)
                                + "  (до " + new SimpleDateFormat("dd.MM.yyyy")
                                        .format(entry.cert.getNotAfter()) + ")")
                        .toArray(String[]::new);
                JList<String> picker = new JList<>(lines);
                picker.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
                // Preselecting the first row means OK without a click returns options.get(0).
                picker.setSelectedIndex(0);
                int answer = JOptionPane.showConfirmDialog(null,
                        new JScrollPane(picker),
                        Main.PRODUCT + " — избери удостоверение",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                // Cancel, closing the dialog or no selection gives null.
                return answer == JOptionPane.OK_OPTION && picker.getSelectedIndex() >= 0
                        ? options.get(picker.getSelectedIndex()) : null;
            });
        }

        boolean confirm(String prompt, String origin, Keys.Entry entry) {
            String text = prompt + "\n\nСайт: " + (origin == null ? "?" : origin.replace("https://", ""))
                    + "\nУдостоверение: " + cn(entry.cert, false) + " (" + cn(entry.cert, true) + ")"
                    + "\n\nДа подпиша ли с картата?";
            // Boolean.TRUE.equals makes a null from onEdt count as refusal.
            return Boolean.TRUE.equals(onEdt(() -> JOptionPane.showConfirmDialog(null, text,
                    Main.PRODUCT, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION));
        }

        char[] pin(String prompt) {
            return onEdt(() -> {
                // The field is 12 columns wide; getPassword returns the entered PIN as a char
                // array, and any other answer gives null.
                JPasswordField field = new JPasswordField(12);
                return JOptionPane.showConfirmDialog(null, field,
                        Main.PRODUCT + " — " + prompt,
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                        == JOptionPane.OK_OPTION ? field.getPassword() : null;
            });
        }

        /**
         * invokeAndWait runs work on the event dispatch thread and waits for it, so callers must
         * be off that thread, as main and the server workers are. An exception from work or from
         * the wait yields null.
         */
        static <T> T onEdt(Callable<T> work) {
            AtomicReference<T> result = new AtomicReference<>();
            try {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        result.set(work.call());
                    } catch (Exception e) {
                        result.set(null);
                    }
                });
            } catch (Exception e) {
                return null;
            }
            return result.get();
        }
    }
}
