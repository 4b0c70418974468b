/*
 * Runs script commands against a GameCanvas. dispatch receives a command's position in the name
 * table and either acts on the canvas (login, stopping the script, closing the download,
 * forwarding a host command, saving a marker) or wraps a canvas value for the script. Commands
 * that take arguments pull them in order with ArgList.next and cast them to the expected type, so
 * an argument of another type raises ClassCastException. Indices 0 to 2 and any index without a
 * case reach the default and return null.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Script command handler: maps command indices to operations on the {@link GameCanvas} owner.
 */
public final class CommandHandler extends AbstractHandler {
    private GameCanvas owner;
    /**
     * A name's position in this array is the index dispatch switches on, so inserting or
     * reordering names changes which case each script command reaches; for example "getResult"
     * sits at position 8 and reaches case 8.
     */
    private static String[] commandNames = {
        "drawString", "clear", "exitgame", "submitCom", "stopScrip",
        "getHttpSte", "setOpe", "closeCom", "getResult", "action",
        "saverms", "getEmDown", "getUserId", "getSubGame",
        "getUser", "getChanId", "getForm"
    };

    public CommandHandler(GameCanvas owner) {
        this.owner = owner;
    }

    public final String[] getCommandNames() {
        return commandNames;
    }

    public final Labelled dispatch(ArgList script, Vector args, int index) {
        switch (index) {
            case 3:
                // The operation type comes first, then the server name; the int is narrowed to a
                // byte, so 300 arrives as 44.
                byte opType = (byte)((IntValue)ArgList.next(args)).getValue();
                String serverName = ((StringSetting)ArgList.next(args)).getText();
                owner.startLogin(opType, serverName);
                return null;

            case 4:
                owner.scriptRunning = false;
                return null;

            case 5:
                if (owner.downloader != null) {
                    return new IntValue(owner.downloader.getStatus());
                }
                // -1 tells the script that no downloader exists; otherwise the downloader's own
                // status is returned.
                return new IntValue(-1);

            case 6:
                boolean enabled = ((BooleanSetting)ArgList.next(args)).booleanValue();
                owner.setEnabled(enabled);
                return null;

            case 7:
                if (owner.downloader != null) {
                    owner.downloader.closeConnection();
                }
                // The reference is cleared even when it was already null, and the static
                // loginPhase is reset to -1.
                owner.downloader = null;
                GameCanvas.loginPhase = -1;
                return null;

            case 8:
                // A result is read only while the status is 1; any other status, or no downloader,
                // returns null rather than an empty string.
                if (owner.downloader == null || owner.downloader.getStatus() != 1) {
                    return null;
                }
                String data;
                try {
                    data = new String(owner.downloader.getResponse(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // On an unsupported charset the script gets an empty string instead of null.
                    return new StringSetting("");
                }
                return new StringSetting(data);

            case 9:
                String hostCmd = ((StringSetting)ArgList.next(args)).getText();
                owner.onEvent(null, hostCmd);
                return null;

            case 10:
                String filename = ((StringSetting)ArgList.next(args)).getText();
                // Writes the single string "0" under the given name; only a name ending in
                // "evdownloadg" also sets the static downloadDone flag that case 11 reports.
                GameResources.saveStrings(new String[] {"0"}, filename);
                if (filename.endsWith("evdownloadg")) {
                    GameCanvas.downloadDone = true;
                }
                return null;

            case 11:
                if (GameCanvas.downloadDone) {
                    return new BooleanSetting(true);
                }
                return new BooleanSetting(false);

            case 12:
                return new StringSetting(owner.userId);

            case 13:
                return new StringSetting(GameCanvas.currentUser);

            case 14:
                return new StringSetting(GameCanvas.userName);

            case 15:
                return new StringSetting(GameCanvas.channelId);

            case 16:
                return new StringSetting(DeviceModel.getModel());

            default:
                return null;
        }
    }
}
