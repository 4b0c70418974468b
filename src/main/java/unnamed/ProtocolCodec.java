/*
 * Encodes outgoing requests and decodes server replies as one BlockStore, with both sides keyed by
 * short type codes. readBlock writes the fields for a request type through a DataOutputStream and
 * returns the bytes. writeBlock reads a reply for a request code, skipping a leading short, and
 * applies it to GameCanvas, ImageManager, GameResources, message logging and form widgets. Static
 * state is shared between calls: version and suffix go out in handshakes, channel is set by reply
 * 268 and returned by getChannel, and pending and keyIndex keep the last fashion image block and
 * its index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * 加载页面与网络接口构造类
 */
public final class ProtocolCodec implements BlockStore  {
    private ProtocolCodec() {
    }

    /**
     * Created on first call, and every later call returns the same object.
     */
    public static ProtocolCodec getInstance() {
        if (instance == null) {
            instance = new ProtocolCodec();
        }
        return instance;
    }

    /**
     * 将服务器来的文本逐字读出，打印后交给界面显示
     * 
     * @param dataInputStream
     */
    private static void handleText(DataInputStream dataInputStream) {
        StringBuffer str;
        str = new StringBuffer();
        // Reading stops at end of stream and also at the first malformed sequence, because
        // readUtf8Char returns -1 for both. The text shown is everything decoded before that
        // point.
        int d = -1;
        /* 读到流结束 */
        while ((d = readUtf8Char(dataInputStream)) != -1) {
            str.append((char) d);
        }
        System.out.println(str.toString());
        GameCanvas.instance.showDocument(StringUtil.toStream(str.toString()));
    }

    /* 读取一个UTF-8字符，流结束或出错时返回-1 */
    public static int readUtf8Char(InputStream reader) {
        // Decodes at most three bytes into one 16-bit char. Four-byte sequences are not supported.
        int rtn;
        try {
            int firstBuf;
            int secondBuf;
            int thirdBuf;
            if ((firstBuf = reader.read()) == -1) {
                return -1;
            }
            // The switch uses the high nibble of the lead byte. Nibbles 8 to 11 are continuation
            // bytes and 15 is a four-byte lead, so both go to default and throw, which the catch
            // turns into -1. For example, 0xE4 has nibble 14 and takes the three-byte path.
            switch ((firstBuf = firstBuf & 0xff) >> 4) {
            default:
                throw new UTFDataFormatException();

                // 单字节，0xxxxxxx
            case 0: // 0000
            case 1: // 0001
            case 2: // 0010
            case 3: // 0011
            case 4: // 0100
            case 5: // 0101
            case 6: // 0110
            case 7: // 0111
                rtn = (char) firstBuf;
                break;

                // 双字节，110xxxxx
            case 12: // 1100
            case 13: // 1101
                // The second byte must match 10xxxxxx. End of stream here gives -1, which masks to
                // 0xC0, so a truncated character is rejected.
                if (((secondBuf = reader.read()) & 0xc0) != 128) {
                    throw new UTFDataFormatException();
                } else {
                    // For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                    rtn = (char) (((firstBuf & 0x1f) << 6) | (secondBuf &
                            0x3f));
                }
                break;

                // 三字节，1110xxxx
            case 14: // 1110
                secondBuf = reader.read();
                thirdBuf = reader.read();
                if (((secondBuf & 0xc0) != 128) || ((thirdBuf & 0xc0) != 128)) {
                    throw new UTFDataFormatException();
                } else {
                    // For example, 0xE2 0x82 0xAC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                    rtn = (char) (((firstBuf & 0x0f) << 12) | (((secondBuf &
                            0x3f) << 6) | ((thirdBuf & 0x3f) << 0)));
                }
                break;
            }
            return rtn;
        } catch (Exception exception) {
            // Every exception, I/O errors included, gives the same -1 as a clean end of stream.
            return -1;
        }
    }

    /**
     * Dispatches one server reply by request code. Codes not listed fall through and only close
     * the streams.
     */
    public final void writeBlock(short req, byte resp[]) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(resp);
        DataInputStream dai = new DataInputStream(bais);

        // Every reply starts with a short that no case uses.
        dai.readShort();

        switch (req) {
        case 257:
            // Code 257 only switches the canvas to state 0.
            GameCanvas.instance.changeState((byte) 0);
            break;
        case 270:
            // Code 270 carries an action byte and a resource name, followed by a length-prefixed
            // or trailing data block.
            byte action = dai.readByte();
            String str = dai.readUTF();

            // For fashion resources the block goes into pending, and keyIndex is parsed from the
            // last character of the name. For example, "fashion3" gives 3 and "sfashion0" gives 0,
            // while a non-digit last character throws NumberFormatException. A PlayTask thread is
            // then started with this codec.
            if ((str.startsWith("fashion")) || (str.equals("sfashion0"))) {
                ImageManager imageManager = ImageManager.getInstance();
                pending = allocateBlock(dai);
                GameResources.readFully(dai, pending);
                keyIndex = Byte.parseByte(str.substring(
                        str.length() - 1, str.length()));
                imageManager.loadFashionImage(pending, keyIndex);
                (new Thread(new PlayTask(this))).start();
            } else {
                // Any other name must be a decimal id, otherwise NumberFormatException escapes.
                // Actions other than 0 and 1 read nothing further.
                int id = Integer.parseInt(str);
                if (action == 0) {
                    ImageManager imageCache = ImageManager.getInstance();
                    byte imageData[];
                    // Action 0 caches the image block under the id and also saves it as record
                    // "netmonimg_" plus id.
                    GameResources.readFully(dai, imageData = allocateBlock(dai));
                    imageCache.cacheImage(id, imageData);
                    GameResources.saveRecord(imageData,
                            "netmonimg_" + id);
                } else if (action == 1) {
                    // Action 1 skips an int, takes all remaining bytes as entity data and stores
                    // them. It then parses the same bytes again from a fresh stream.
                    dai.readInt();
                    byte entityData[];
                    GameResources.readFully(dai, entityData = new byte[dai.available()]);
                    GameResources.saveRecord(entityData,
                            "netmondata_" + id);
                    // bais and dai are reassigned here, so the closes at the end of the method act
                    // on these new streams.
                    dai = new DataInputStream(bais = new ByteArrayInputStream(entityData));
                    EntitySprite.loadEntityData(id, dai);
                }
            }
            break;
        case 271:
            try {
                GameCanvas.currentPage = null;
                // currentPage is cleared first, so if the Form constructor throws it stays null.
                // Exceptions are printed and not passed on. Code 271 also adds a Callback to
                // scriptEngine, and code 272 does not.
                GameCanvas.currentPage = new Form(GameCanvas.instance,
                        GameCanvas.instance);
                GameCanvas.currentPage.load(dai, "form");
                GameCanvas.scriptEngine.add(new Callback(GameCanvas.currentPage));
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 272:
            try {
                GameCanvas.currentPage = null;
                GameCanvas.currentPage = new Form(GameCanvas.instance,
                        GameCanvas.instance);
                GameCanvas.currentPage.load(dai, "form");
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 258:
            // Code 258 holds two strings: the first is skipped and the second is shown as a
            // message.
            dai.readUTF();

            String content = dai.readUTF();
            /* text contents */
            GameCanvas.instance.showMessage(content);
            break;
        case 259:
            // Code 259 is a notice. Type 6 also carries an int for params[6], three percentage
            // bytes and a style byte.
            byte noticeType = dai.readByte();
            String notice = dai.readUTF();
            if (noticeType == 6) {
                GameCanvas.instance.params[6] = dai.readInt();
                // The percentages are scaled to the screen. For example, byte 50 on a 240-wide
                // screen gives 120.
                GameCanvas.instance.boxX = (short) (GameCanvas.screenWidth * dai.readByte() / 100);
                GameCanvas.instance.boxY = (short) (GameCanvas.screenHeight * dai.readByte() / 100);
                GameCanvas.instance.boxWidth = (short) (GameCanvas.screenWidth * dai.readByte() / 100);
                GameCanvas.instance.boxStyle = dai.readByte();
            }
            GameCanvas.handleNotice(notice, noticeType);
            // Notices of types 4 and 6 are not logged. All notices trigger a refresh.
            if (noticeType != 4 && noticeType != 6) {
                MessageLog.add((byte) 3, -1L, "\u7cfb\u7edf", notice, false, -1);
            }
            GameCanvas.instance.refresh(true);
            break;
        case 264:
            GameCanvas.credentials = new String[2];
            // Code 264 copies account[0] and account[1] into credentials, userName and password,
            // so account needs at least two entries.
            GameCanvas.userName = GameCanvas.credentials[0] = GameCanvas.instance.account[0];
            GameCanvas.password = GameCanvas.credentials[1] = GameCanvas.instance.account[1];
            GameCanvas.instance.changeState((byte) 0);
            GameCanvas.instance.showMessage(GameResources.getWord(201));
            break;
        case 275:
            int count;
            // The count is a signed byte, so at most 127 labels are read, each as a UTF string.
            GameResources.extraLabels = new String[count = dai.readByte()];
            for (int k = 0; k < count; k++) {
                GameResources.extraLabels[k] = dai.readUTF();
            }
            break;
        case 260:
            handleText(dai);
            break;
        case 268:
            // Code 268 holds four channel bytes in a fixed order. This codec's channel comes
            // first, then those of MessageHandler, PacketCodec and CodecImpl, and handlers are
            // registered after all four are set.
            channel = dai.readByte();
            MessageHandler.channel = dai.readByte();
            PacketCodec.channel = dai.readByte();
            CodecImpl.channel = dai.readByte();

            GameCanvas.instance.registerHandlers();
            break;
        case 273:
            // Code 273 runs one script string on the canvas.
            GameCanvas.instance.runScript(dai.readUTF());
            break;
        case 262:
            // Code 262 edits the widgets of a live form. It holds an op byte, a context
            // "formName.widgetName" split at the first '.', and a layout string that may be empty.
            byte op = dai.readByte();

            String context = dai.readUTF();
            /* context=formName + splitter + componentName */

            String layout = dai.readUTF();
            /* layout of widgets */

            // Form
            Form form = null;
            // activePosition:字符的位置
            int activePosition;
            if ((activePosition = context.indexOf('.')) >= 0) {
                form = GameCanvas.instance.findForm(context.substring(0, activePosition));
            }
            // no such form
            if (form == null) {
                // A context without '.', or naming no known form, ends the method at once.
                return;
            }

            Widget component = null;
            // The form is looked up again by the same prefix, and the widget is looked up inside
            // it. component stays null when no widget has that name.
            if ((activePosition = context.indexOf('.')) >= 0) {
                /* 选中的Form */
                Form currentPage = null;
                if ((currentPage = GameCanvas.instance.findForm(context.substring(0, activePosition))) !=
                        null) {
                    /* string after active position */
                    /* 选中某个Widget */
                    component = currentPage.findByName(context.substring(activePosition + 1));
                }
            }
            // An empty layout leaves newWidget null, so op 0 adds nothing and ops 2 and 3 do
            // nothing.
            Widget newWidget = null;
            /* length of layout */
            if (layout.length() > 0) {
                /* analysis of layout */
                newWidget = Widget.parse(StringUtil.toStream(layout), GameCanvas.instance,
                        GameCanvas.instance);
            }
            // form found
            if (form != null) {
                // The op values are 0 add, 1 remove, 2 replace, 3 apply a new Form, 4 go back and
                // 5 run an extra script string. Op 1 reads the focus before removing and clears it
                // only when the removed widget had it. After any op the form is made interactive
                // again.
                if (op == 0) {
                    if (newWidget != null) {
                        // A new widget goes inside the named widget only when that widget is a
                        // ComponentGroup, otherwise it goes to the form's root.
                        if (component instanceof ComponentGroup) {
                            /* add a component to ComponentGroup */
                            ((ComponentGroup) component).addChild(newWidget);
                        } else {
                            /* add a component to Form */
                            form.addChild(newWidget);
                        }
                    }

                } else if (op == 1) {/* remove Component */
                    /* focus on a component */
                    Widget currentFocusItem = form.getFocusItem();
                    /* remove component */
                    form.removeChild(component);

                    /* if it is selecting target */
                    if (currentFocusItem == component) {
                        /* remove selecting target */
                        form.setFocusItem(null);
                    }
                } else if (op == 2) {
                    if ((component != null) && (newWidget != null)) {
                        /* 替换 focus on a single or component group */
                        Widget currentFocusItem = form.getFocusItem();
                        // The focus is read before replacing, because afterward the old widget is
                        // no longer in the form.
                        form.replaceByName(component.getName(), newWidget);

                        /* it's single component */
                        if (!(component instanceof ComponentGroup)) {
                            // When a plain widget that held focus is replaced, the focus moves to
                            // its replacement.
                            if (currentFocusItem == component) {
                                form.setFocusItem(newWidget);
                            }
                        }
                        /* component group */
                        else {
                            // For a group, a focused widget whose name was in the old group gets
                            // focus on the same name in the new group. That lookup may return null
                            // if the new group lacks the name. Otherwise focus is cleared only
                            // when the old group is focusable. For example, focus on "ok" moves to
                            // the new group's "ok".
                            if (currentFocusItem != null) {
                                String focusName = currentFocusItem.getName();
                                /* find component in new group */
                                if (component.findByName(focusName) != null) {
                                    form.setFocusItem(newWidget.findByName(focusName));
                                }
                                /* not find component in new group */
                                else if (component.focusable) {
                                    form.setFocusItem(null);
                                }
                            }
                        }
                    }
                } else if (op == 3) {/* 替换 */
                    if (newWidget != null && newWidget instanceof Form) {
                        // Op 3 needs the parsed layout to be a Form. The owner applies it, and it
                        // takes over the old form's overlay.
                        form.getOwner().apply((Form) newWidget);
                        ((Form) newWidget).apply(form.getOverlay());
                    }
                } else if (op == 4) {/* 回退 */
                    form.goBack();
                } else if (op == 5) {/* 执行脚本 */
                    // Op 5 reads one more UTF string after the layout and runs it as a script.
                    String src = dai.readUTF();
                    form.execute(src);
                }
                /* 确保form可以交互 */
                Form.setInteractive(true);
            }
            break;
        }
        dai.close();
        bais.close();
    }

    /* 读取长度并分配数组，长度不得超过剩余数据 */
    private static byte[] allocateBlock(DataInputStream in) throws IOException {
        // For example, a length of 5000 with 100 bytes left throws before any array is created.
        int len = in.readInt();
        if (len < 0 || len > in.available()) {
            throw new IOException("invalid length: " + len);
        }
        return new byte[len];
    }

    /**
     * Builds the request body for a type, and unknown types give an empty array. Fields are
     * written in a fixed order that the reader on the other side depends on. IOException comes
     * back wrapped in a RuntimeException.
     */
    public final byte[] readBlock(short type) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            switch (type) {
            case 256:
                // Type 256 is the first handshake. A missing "jad" app property is sent as "1",
                // and a null buildTag is sent as an empty string.
                dos.writeUTF(version); // protocol version
                dos.writeUTF(GameCanvas.deviceModel);
                dos.writeUTF(GameCanvas.platform);
                dos.writeUTF(GameCanvas.channelId);
                dos.writeUTF(GameCanvas.clientKey);
                String jad = GameCanvas.instance.midlet.getAppProperty("jad");
                dos.writeUTF(jad == null ? "1" : jad); // jad
                dos.writeUTF(GameCanvas.phoneNumber);
                dos.writeUTF(GameCanvas.instance.apiVersion);
                dos.writeUTF(GameCanvas.instance.runtimeVersion);
                dos.writeUTF(GameCanvas.platformType);
                dos.writeUTF(GameCanvas.buildTag == null ? "" : GameCanvas.buildTag);
                dos.writeUTF(ProtocolCodec.suffix);
                dos.writeUTF(GameCanvas.instance.extraInfo);
                break;
            case 263:
                // Type 263 sends every account entry in array order.
                int length = GameCanvas.instance.account.length;
                for (int i = 0; i < length; i++) {
                    dos.writeUTF(GameCanvas.instance.account[i]);
                }
                break;
            case 264:
                // Type 264 carries only the client's current time in milliseconds.
                dos.writeLong(System.currentTimeMillis());
                break;
            case 259:
                // Type 259 sends the selected option as one byte.
                dos.writeByte(GameCanvas.instance.selectedOption);
                break;
            case 287:
                // Type 287 repeats the 256 handshake fields, but puts userName and password in
                // place of model and platform and sends no extraInfo.
                dos.writeUTF(ProtocolCodec.version);

                dos.writeUTF(GameCanvas.userName);
                dos.writeUTF(GameCanvas.password);
                dos.writeUTF(GameCanvas.channelId);
                System.out.println("chanid==" + GameCanvas.channelId);
                dos.writeUTF(GameCanvas.clientKey);
                String jadReq = GameCanvas.instance.midlet.getAppProperty("jad");
                dos.writeUTF(jadReq == null ? "1" : jadReq); // jad
                dos.writeUTF(GameCanvas.phoneNumber);
                dos.writeUTF(GameCanvas.instance.apiVersion);
                dos.writeUTF(GameCanvas.instance.runtimeVersion);
                dos.writeUTF(GameCanvas.platformType);
                dos.writeUTF(GameCanvas.buildTag == null ? "" : GameCanvas.buildTag);
                dos.writeUTF(ProtocolCodec.suffix);
                break;
            }
            // The bytes are taken before the streams are closed.
            byte resp[] = baos.toByteArray();

            dos.close();
            baos.close();

            return resp;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final byte getChannel() {
        // Returns the value last set by reply code 268, or 0 before that.
        return channel;
    }

    /**
     * @功能 protocol version
     */
    static String version = "1.02";

    /**
     * Sent right after the build tag in both handshake requests.
     */
    static String suffix = ".00";

    /**
     * @功能 服务器下发的通道号，由getChannel返回
     */
    public static byte channel = 0;

    /**
     * @功能 Singleton Model
     */
    private static ProtocolCodec instance;

    /**
     * pending holds the last fashion image block and keyIndex its index, and both are replaced by
     * each fashion reply.
     */
    static byte[] pending;
    static byte keyIndex;
}
