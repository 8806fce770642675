/*
 * Sets the language byte inside the game's gta_vc.set file: the file is read whole into memory,
 * the byte four positions before its end is replaced, and the buffer is written back. The language
 * comes from the first command-line argument and must be 0 to 4, otherwise 0 is used. Supplying
 * any argument switches all messages from dialogs to the console.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class VCSetFromJP {

    /**
     * True once any argument is given, so showError and the final message print to standard
     * streams instead of opening dialogs.
     */
    private static boolean consoleMode = false;

    private static void showError(String title, String msg, boolean shouldClose) {
        if (consoleMode) {
            System.err.println(title + ": " + msg);
        } else {
            JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
        }
        // With shouldClose the process exits with status 1, so the caller's following code never
        // runs.
        if (shouldClose) System.exit(1);
    }

    public static void main(String[] args) {
        byte lang = 0;
        
        if (args.length > 0) {
            consoleMode = true;

            try {
                lang = Byte.parseByte(args[0]);
                // Values outside 0 to 4 go to the same handler as unparsable text, so lang ends as
                // 0 and patching still continues; an argument of "7" writes 0.
                if (lang < 0 || lang > 4) {
                    lang = 0;
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException x) {
                System.out.println("Language must be a number between 0 and 4 inclusive" +
                    "(found: \"" + args[0] + "\").");
            }
        }
        
        String set_dir = "GTA Vice City User Files/gta_vc.set";
        
        // Search order: the default documents directory, then "My Documents" and "Documents" under
        // the user's home, then the working directory, each tried only when the previous one is
        // missing.
        File docDir = new JFileChooser().getFileSystemView().getDefaultDirectory();
        File set_file = new File(docDir, set_dir);
        if (!set_file.exists()) {
            docDir = new File(System.getProperty("user.home"));
            set_file = new File(docDir, "My Documents/" + set_dir);
        }
        if (!set_file.exists()) {
            set_file = new File(docDir, "Documents/" + set_dir);
        }
        if (!set_file.exists()) {
            set_file = new File("gta_vc.set");
        }
        if (set_file.exists()) {
            int len = (int) set_file.length();
            byte[] set_buff = new byte[len];
            try {
                try (FileInputStream in = new FileInputStream(set_file)) {
                    // A read may return fewer bytes than requested, so the offset advances by each
                    // count until len bytes are buffered.
                    for (int read, ofs = 0; ofs < len; ofs += read) {
                        read = in.read(set_buff, ofs, len - ofs);
                        if (read == 0) break;
                    }
                }
            } catch (IOException e) {
                showError("Patch Failed", "Unable to read gta_vc.set; The file may already be in use.", true);
            }
            //the language setting is stored 4 bytes before the end of the file
            set_buff[len-4] = lang;
            // Opening the stream truncates the file, which is why the whole buffer is written back
            // rather than the one byte.
            try (FileOutputStream out = new FileOutputStream(set_file)) {
                out.write(set_buff);
            } catch (IOException e) {
                showError("Patch Failed", "Unable to write gta_vc.set; The file may already be in use.", true);
            }
        } else {
            showError("File not found", "Could not find gta_vc.set on this system. Either it doesn't exist or there " +
                "were problems related to system regional/language settings.", true);
        }
        if (consoleMode) System.out.println("Patching completed");
        else {
            JOptionPane.showMessageDialog(null, "gta_vc.set language successfully changed",
                "Patching Completed", JOptionPane.INFORMATION_MESSAGE);   
        }
    }
}
