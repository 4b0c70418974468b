/*
 * Holds the game's text and lookup tables and the helpers that read them. The constructor splits
 * the bundled words resource into lines, and initTables then overwrites the built-in setting,
 * shortcut and UI strings from fixed offsets in those lines, so an instance must be built before
 * those tables hold the loaded text. Sprite codes are drawn and measured through EntitySprite and
 * ImageManager when the code plus codeOffset reaches 5000, and through the local layer strips
 * below that. Static loaders parse count-prefixed binary resources into byte and short arrays. A
 * single-record RecordStore helper backs saving and loading of raw bytes and UTF string lists.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameResources extends ImageRenderer {
    /**
     * Each row is read as {index into layers, frame passed to paint}. A code is used as a row
     * index only when it is below this table's length.
     */
    private static final byte[][] slotTable = new byte[0][];
    /**
     * Entries are indices into uiStrings, turned into labels by mapToStrings. For example, the
     * first entry 85 yields uiStrings[85].
     */
    public static short[] menuCodes = new short[]{85, 0, 77, 79, 80, 83, 1, 3};
    public static short[] menuCodesShort = new short[]{85, 0, 77, 79, 83, 1, 3};
    public static short[] menuCodesMin = new short[]{85, 0, 77, 83, 1, 3};
    public static short[] menuCodesAlt;
    public static final short[] numberIds;
    /**
     * Sixteen strip slots. drawSprite, widthOf and heightOf skip a slot that is still null,
     * drawing nothing or reporting size 0.
     */
    private static ImageStrip[] layers;
    /**
     * Lines of the words resource, filled by the constructor. It has room for 229 entries, and a
     * lookup past that end goes through getWord's range check.
     */
    private static String[] words;
    /**
     * Cursor shared by the constructor and initTables. Each of them resets it before use, so its
     * value between calls has no meaning.
     */
    private static short wordIndex;
    public static String[][] settingOptions;
    public static String[][] shortcutMenus;
    public static final short[] loadingTipIds;
    public static String[] extraLabels;
    public static final String[] platformNames;
    public static final String[] platformLabels;
    /**
     * Bytes decoded by the most recent drawText call with f equal to 0. Calls with any other f
     * draw these cached bytes again.
     */
    private static byte[] decodedBytes;
    private static String[] uiStrings;
    private static Random random;

    static {
        short[] codesA = new short[]{77, 0, 80, 83, 1, 3};
        menuCodesAlt = new short[]{77, 0, 83, 1, 3};
        short[] codesB = new short[]{86, 83, 1, 3};
        short[] codesC = new short[]{8, 9, 10, 11, 12, 13, 14};
        numberIds = new short[]{15, 16, 17, 18, 19, 20};
        short[] codesD = new short[]{34, 35, 36};
        layers = new ImageStrip[16];
        // The text here is only a default; initTables replaces every cell in row order with
        // words[7] through words[29], 23 cells in all.
        settingOptions = new String[][]{{"水晶紫", "玫瑰金", "晴空蓝", "金属灰", "自定义"}, {"全部显示", "不显昵称", "不显友方"}, {"关闭", "20%", "50%", "80%"}, {"消息栏", "全屏显示"}, {"开", "关"}, {"0行", "1行", "2行", "3行", "4行"}, {"全部显示", "只显示阵营标识"} };
        // Columns 0 and 1 stay as written here. initTables replaces columns 2 and 3 of each row
        // with words[30] through words[69].
        shortcutMenus = new String[][]{{"00", "72", "人物背包", "快速打开您的背包"}, {"01", "285", "人物属性", "快速打开您的人物属性"}, {"02", "273", "任务", "快速打开您的任务"}, {"03", "272", "攻击键", "据有中间确认键功能"}, {"04", "68", "邮件", "快速进入邮件"}, {"05", "25", "生命药", "快速恢复您的生命"}, {"06", "26", "法力药", "快速恢复您的法力"}, {"07", "73", "聊天", "快速进入聊天界面"}, {"08", "280", "画面", "快速切换画质"}, {"09", "281", "队伍", "快速查看队伍"}, {"010", "282", "好友", "快速查看好友"}, {"011", "283", "地图", "世界地图"}, {"012", "284", "自动寻径", "打开需要选择的目标"}, {"013", "276", "方向上", "向上移动"}, {"014", "277", "方向下", "向下移动"}, {"015", "278", "方向左", "向左移动"}, {"016", "279", "方向右", "向右移动"}, {"017", "71", "宠物", "宠物快速出战和休息"}, {"018", "34", "空", "设置快捷键为空"}, {"019", "39", "挂机", "快速开启关闭挂机"}};
        loadingTipIds = new short[]{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76};
        platformNames = new String[]{"当乐", "乐乐号", "用户名"};
        platformLabels = new String[]{"九游", "九游ID", "用户名"};
        // Every entry except the last is replaced by initTables with words from index 71 onward,
        // so the last entry keeps the text written here.
        uiStrings = new String[]{"登录游戏", "游戏帮助", "游戏关于", "退出游戏", "请稍候……", "玩家金钱：", "物品名称:", "菜单", "私聊频道", "队伍频道", "家族频道", "工会频道", "场景频道", "系统频道", "世界频道", "", "等级：", "地图：", "", "职业：", "性别：", " 余点:", "操作成功！", "联网失败，请重新尝试", "用户名或密码错误！", "该用户已存在！", "用户名或密码长度应在6－16位之间", "用户名或密码不合法", "密码错误！", "客户端ip错误！", "该帐号已被封！", "用户码验证失败！", "计费平台连接失败！", "服务器连接失败", "被动", "主动", "魔法打击", "左软键可以快速切换快捷栏", "右软键会调出系统菜单，内容丰富，货真价实", "NPC名字上有黄叹号表示你可以找此NPC接受任务", "NPC名字上有黄问号表示你可以向此NPC交还任务", "NPC名字上有灰问号表示你还没有完成此NPC给你的任务", "按*键可以进入聊天界面按#键切换选择人物", "按“9”键可以暂不显示其他玩家，让游戏更流畅", "“菜单-背包”里面存放着你打怪或从商店购买的各种武器、宝物", "“菜单-任务”里面可以查看你已接和可接的任务，方便快捷", "“菜单-地图”里面可以查看世界地图、还能快速传送", "“菜单-社交”里面综合了你在游戏内的人际网络", "“菜单-伙伴”里面是宠物和坐骑的家园", "“菜单-系统”里面有很多神奇的东西哦~", "升级后记得到“菜单-人物-属性”分配潜能点，可大大提高你的综合能力", "“菜单-技能”里面有大量丰富的技能有利于你的升级和PK", "力量提升物理攻击力，智力提升法术攻击力", "每个职业30级后都有三个分支，就看你的选择了", "副本中不能寻径，还是自己走走吧。", "更换合适的武器可以让你变得更强大", "当你无法找到地图中npc的位置时，可以使用自动寻路功能自动走到npc面前", "右键菜单中的服务选项有特殊道具选项，里面可以随时购买增值道具", "和其他玩家组队升级是个好选择", "升级后记得加技能点会让你更强大", "骑上坐骑跑起来你会事半功倍", "升级技能只需要一些银两和经验", "灭魔斩是个强大的技能", "每天做日常活动是好习惯，还能获得大量经验、银两", "别忘了经常和朋友聊聊天，玩的是游戏，朋友还是朋友！", "带带新人是好美德，奖励也是丰厚的", "不要与他人分享账号密码，这会让你失去它并无可挽回", "记住游戏只是游戏，还有友情更值得珍惜", "游戏内遇到问题可以在系统菜单中联系GM", "通过宝石镶嵌后的装备很好很强大", "活动副本很有趣奖励也很丰富", "有不用的好东东可以放在拍卖行换钱花", "背包不够用那就扩充几格吧", "遇到寻路失败，那就再寻一次，老让人家自己走也是会罢工的", "达到一定的声望就可以去换好装备了", "炼金炉可以制作很多好装备，值得你去探索", "系统菜单里可以设置自动挂机，玩累了就用用挂机功能吧", "注册帐号", "快速注册", "点数专区", "更多游戏", "联网设置", "帐号管理", "游戏设置", "帐号管理", "快速进入", "进入游戏"};
        random = new Random();
    }

    /**
     * Reads the whole resource in one call to read, sized by available(). It decodes the bytes as
     * UTF-8 and stores each '\n'-terminated line.
     */
    public GameResources(){
        words=new String[229];
        InputStream is=openResource("/words.txt");
        try{
            byte[] data=new byte[is.available()];
            is.read(data);
            String text=new String(data,"UTF-8");
            int startIndex=0;
            wordIndex=0;
            for(int i=0;i<text.length();i++){
                if(text.charAt(i)=='\n'){
                    // The character just before each '\n' is dropped, so CRLF lines lose their
                    // '\r'. For "ab\r\ncd\r\n", words[0] is "ab" and words[1] is "cd". Text after
                    // the last '\n' is not stored.
                    if(i-1>=startIndex){
                        words[wordIndex]=text.substring(startIndex,i-1);
                    }else{
                        words[wordIndex]="";
                    }
                    startIndex=i+1;
                    wordIndex++;
                }
            }
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        // Must run after the split above, because it copies from words by fixed index.
        initTables();
    }

    /**
     * Copies words into the three tables in one block each: settingOptions uses 7 to 29,
     * shortcutMenus uses 30 to 69, and uiStrings starts at 71. For example, settingOptions[1][0]
     * receives words[12], since row 0 holds five cells.
     */
    private static void initTables(){
        wordIndex=7;
        for(int i=0;i<settingOptions.length;i++){
            for(int j=0;j<settingOptions[i].length;j++){
                settingOptions[i][j]=words[wordIndex];
                wordIndex++;
            }
        }
        wordIndex=30;
        for(int i=0;i<shortcutMenus.length;i++){
            for(int j=2;j<shortcutMenus[i].length;j++){
                shortcutMenus[i][j]=words[wordIndex];
                wordIndex++;
            }
        }
        wordIndex=71;
        for(int i=0;i<uiStrings.length-1;i++){
            uiStrings[i]=words[wordIndex];
            wordIndex++;
        }
    }

    /**
     * An index at or past the end logs the request and returns an empty string instead of
     * throwing.
     */
    public static String getWord(int index){
        if(index>=words.length){
            System.out.println("getWord() idx="+index+" len="+words.length);
            return "";
        }
        return words[index];
    }

    public final void drawSprite(Graphics g,int code,int x,int y,int w,int h){
        int idx;
        // Codes whose offset value reaches 5000 go to EntitySprite.drawIcon rebased to 0. Other
        // codes have codeOffset removed again and use their slotTable row.
        if((idx=code+codeOffset)>=5000){
            EntitySprite.drawIcon(g,idx-5000,x,y);
        }else if((idx-=codeOffset)<slotTable.length&&layers[slotTable[idx][0]]!=null){
            layers[slotTable[idx][0]].paint(g,x,y,slotTable[idx][1],w,h);
        }
    }

    // Codes from 5000 upward are resolved through the entity sprite tables instead of the local layers.
    public final int widthOf(int code){
        int v;
        if((v=code+codeOffset)>=5000){
            // For offset values of 5500 to 6499, the row is v-500 in monsterSortTable with a
            // stride of 15, using column 1 below 6000 and column 14 from there. For example, 5600
            // gives v=600, row 100 and index 1501.
            if((v-=5000)>=500&&v<1500){
                int off=1;
                if(v>=1000) off=14;
                v-=500;
                return EntitySprite.getFrameWidth(EntitySprite.motion1Data[EntitySprite.monsterSortTable[v*15+off]][0]);
            }
            if(v>=1500&&v<2500){
                return EntitySprite.measureWidth(EntitySprite.motionData[EntitySprite.actionSortTable[0][0]][0],EntitySprite.animParamTable[0]);
            }
            if(v>=2500&&v<3001){
                return ImageManager.getInstance().getFrameWidth(ImageManager.NPC_IMAGE,0);
            }
            if(v>=3001&&v<4000){
                return ImageManager.getInstance().getFrameWidth(ImageManager.NPC_IMAGE,EntitySprite.toEffectIndex(v));
            }
            // Any value not matched above, including one below 500 after rebasing, lands here. Its
            // distance from 4000 is written into the shared animParamTable[0][5] before measuring,
            // and that write stays visible to later callers. For example, v=4003 stores 3.
            byte[] params=EntitySprite.animParamTable[0];
            params[5]=(byte)(v-4000);
            return EntitySprite.measureWidth(EntitySprite.motionData[EntitySprite.actionSortTable[22][2]][0],EntitySprite.animParamTable[0]);
        }
        v-=codeOffset;
        // Codes below 5000 after the offset use the frame width of the strip named by their
        // slotTable row. A missing row or an unloaded strip gives 0.
        return v<slotTable.length&&layers[slotTable[v][0]]!=null?layers[slotTable[v][0]].frameWidth:0;
    }

    /**
     * Mirrors widthOf range by range, returning heights; keep both methods' ranges in step.
     */
    public final int heightOf(int code){
        int v;
        if((v=code+codeOffset)>=5000){
            if((v-=5000)>=500&&v<1500){
                int off=1;
                if(v>=1000) off=14;
                v-=500;
                return EntitySprite.getFrameHeight(EntitySprite.motion1Data[EntitySprite.monsterSortTable[v*15+off]][0]);
            }
            if(v>=1500&&v<2500){
                return EntitySprite.measureHeight(EntitySprite.motionData[EntitySprite.actionSortTable[0][0]][0],EntitySprite.animParamTable[0]);
            }
            if(v>=2500&&v<3001){
                return ImageManager.getInstance().getFrameHeight(ImageManager.NPC_IMAGE,0);
            }
            if(v>=3001&&v<4000){
                return ImageManager.getInstance().getFrameHeight(ImageManager.NPC_IMAGE,EntitySprite.toEffectIndex(v));
            }
            // Writes the same shared parameter byte that widthOf writes, so measuring a size
            // changes animParamTable[0] just as drawing does.
            byte[] params=EntitySprite.animParamTable[0];
            params[5]=(byte)(v-4000);
            return EntitySprite.measureHeight(EntitySprite.motionData[EntitySprite.actionSortTable[22][2]][0],EntitySprite.animParamTable[0]);
        }
        v-=codeOffset;
        return v<slotTable.length&&layers[slotTable[v][0]]!=null?layers[slotTable[v][0]].frameHeight:0;
    }

    /**
     * Passes the bytes to EntitySprite.drawAnimatedSprite as they are. drawText, by contrast,
     * first decodes its bytes from a digit string.
     */
    public final void drawBytes(Graphics g,byte[] data,int x,int y,int w,int h,int f){
        EntitySprite.drawAnimatedSprite(g,data,x,y,w);
    }

    /**
     * When f is 0, str is read as two-digit decimal pairs, for example "0512" becomes {5, 12}, and
     * cached in decodedBytes. Any other f redraws the cache from an earlier call. An odd last
     * character is ignored.
     */
    public final void drawText(Graphics g,String str,int x,int y,int w,int f){
        if(f==0){
            decodedBytes=new byte[str.length()/2];
            int n=decodedBytes.length;
            for(int i=0;i<n;i++){
                decodedBytes[i]=Byte.parseByte(str.substring(i<<1,(i<<1)+2),10);
            }
        }
        EntitySprite.drawAnimatedSprite(g,decodedBytes,x,y,w);
    }

    /**
     * Returns null when the image cannot be created. The IOException is printed rather than
     * thrown.
     */
    public static Image loadImage(String s){
        Image img=null;
        try{
            img=Image.createImage(openResource(s));
        }catch(IOException e){
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Reads the table as initTables left it, or the built-in text if no instance has been built
     * yet.
     */
    public static final String getUiString(int i){
            return uiStrings[i];
    }

    /**
     * Maps each code to the uiStrings entry at that index, keeping order. A null array yields
     * null, and an empty array yields an empty one.
     */
    public static final String[] mapToStrings(short[] codes){
        if(codes==null) return null;
        String[] out=new String[codes.length];
        for(int i=0;i<codes.length;i++){
            out[i]=uiStrings[codes[i]];
        }
        return out;
    }

    /**
     * Skips the first four bytes of the resource, then appends characters from
     * ProtocolCodec.readUtf8Char until it returns -1. Any exception ends reading quietly and
     * returns the text gathered so far.
     */
    public static String readTextResource(String s){
        StringBuffer sb=new StringBuffer();
        InputStream is=openResource(s);
        try{
            for(int i=0;i<4;i++){
                is.read();
            }
            int ch;
            while((ch=ProtocolCodec.readUtf8Char(is))!=-1){
                sb.append((char)ch);
            }
            is.close();
        }catch(Exception e){
        }
        return sb.toString();
    }

    /**
     * Stores and reads a single record with id 1 in the named store. In read mode it returns that
     * record's bytes, or null when the store is empty. Writing with null data returns null at
     * once, before any store is touched.
     */
    private static byte[] accessRecord(boolean readMode,byte[] data,String name){
        RecordStore rs=null;
        byte[] result=null;
        if(data==null&&!readMode) return null;
        try{
            if(!readMode){
                // Deleting first means a write always starts from an empty store and adds record
                // 1. A store that does not exist yet has nothing to delete.
                try{
                    RecordStore.deleteRecordStore(name);
                }catch(RecordStoreNotFoundException e){
                }
            }
            // Opening with create set to true means a read of a store that does not exist creates
            // an empty one and returns null, rather than failing.
            rs=RecordStore.openRecordStore(name,true);
            if(rs.getNumRecords()==0){
                if(!readMode){
                    rs.addRecord(data,0,data.length);
                }
            }else{
                if(readMode){
                    result=rs.getRecord(1);
                }else{
                    rs.setRecord(1,data,0,data.length);
                }
            }
            rs.closeRecordStore();
        }catch(Exception e){
            try{if(rs!=null) rs.closeRecordStore();}catch(Exception ex){}
        }
        return result;
    }

    /**
     * Replaces the named store's contents with data; a null array leaves the store untouched.
     */
    static void saveRecord(byte[] data,String name){
        accessRecord(false,data,name);
    }

    /**
     * Writes each string with writeUTF, a two-byte length followed by modified UTF-8. loadStrings
     * must read back the same count in the same order. A null array is ignored.
     */
    static void saveStrings(String[] strings,String name){
        if(strings==null) return;
        byte[] result=null;
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(bos);
        try{
            for(int i=0;i<strings.length;i++){
                dos.writeUTF(strings[i]);
            }
            result=bos.toByteArray();
            bos.close();
            dos.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        accessRecord(false,result,name);
    }

    /**
     * A store that does not exist, and any other store failure, is printed rather than thrown.
     */
    public static void deleteRecord(String name){
        try{
            RecordStore.deleteRecordStore(name);
        }catch(RecordStoreNotFoundException e){
            e.printStackTrace();
        }catch(RecordStoreException e){
            e.printStackTrace();
        }
    }

    public static byte[] loadRecord(String name){
        return accessRecord(true,null,name);
    }

    /**
     * Returns null when no record exists. If the record holds fewer than count strings, the read
     * stops at the failure and the remaining entries stay null.
     */
    static String[] loadStrings(String name,int count){
        String[] out=new String[count];
        byte[] data;
        if((data=accessRecord(true,null,name))==null) return null;
        ByteArrayInputStream bis=new ByteArrayInputStream(data);
        DataInputStream dis=new DataInputStream(bis);
        try{
            for(int i=0;i<count;i++){
                out[i]=dis.readUTF();
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Parses decimal digit pairs, for example "1007" becomes {10, 7}. It returns null for a null
     * string or one of odd length. A pair that is not a number makes Byte.parseByte throw.
     */
    public static byte[] parseByteString(String str){
        if(str!=null&&str.length()%2==0){
            byte[] out=new byte[str.length()/2];
            int n=out.length;
            for(int i=0;i<n;i++){
                out[i]=Byte.parseByte(str.substring(i<<1,(i<<1)+2),10);
            }
            return out;
        }
        return null;
    }

    /**
     * The shifts clear the sign bit, for example -1 becomes 0x7FFFFFFF, so the result lies in 0 to
     * i-1 for positive i. A zero i throws ArithmeticException.
     */
    public static int randomNonNegative(int i){
        return(random.nextInt()<<1>>>1)%i;
    }

    /**
     * Java's % keeps the dividend's sign, so the result ranges from -(i-1) to i-1 for positive i.
     */
    public static int randomInt(int i){
        return random.nextInt()%i;
    }

    /**
     * Format: an int row count, then for each row an int triple count and that many three-short
     * groups stored flat. A row of m triples has length m*3. On an IOException the partly filled
     * array is returned.
     */
    public static final short[][] loadShortMatrix(String s){
        short[][] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            int n=dis.readInt();
            out=new short[n][];
            for(int i=0;i<n;i++){
                int m=dis.readInt();
                out[i]=new short[m*3];
                for(int j=0;j<m;j++){
                    out[i][j*3]=dis.readShort();
                    out[i][j*3+1]=dis.readShort();
                    out[i][j*3+2]=dis.readShort();
                }
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Format: an int count followed by that many short pairs, each pair becoming a two-element
     * row.
     */
    public static short[][] loadShortPairs(String s){
        short[][] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            int n=dis.readInt();
            out=new short[n][2];
            for(int i=0;i<n;i++){
                out[i][0]=dis.readShort();
                out[i][1]=dis.readShort();
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Format: an int length followed by that many bytes.
     */
    public static byte[] loadBytes(String s){
        byte[] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            int n=dis.readInt();
            out=new byte[n];
            for(int i=0;i<n;i++){
                out[i]=dis.readByte();
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Each row holds a byte count k of entries, each entry a short then two bytes joined as high
     * and low. The first byte keeps its sign when shifted here.
     */
    public static short[][] loadTaggedShorts(String s){
        short[][] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            int n=dis.readInt();
            out=new short[n][];
            for(int i=0;i<n;i++){
                byte k=dis.readByte();
                out[i]=new short[k<<1];
                for(int j=0;j<k;j++){
                    out[i][j<<1]=dis.readShort();
                    out[i][(j<<1)+1]=(short)((dis.readByte()<<8)+dis.readByte());
                }
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Returns one array: numRows+1 offsets, each stored minus 10000, followed by all rows' values
     * back to back. Row k runs from comb[k]+10000 up to but not including comb[k+1]+10000.
     */
    public static short[] loadFlattenedShorts(String s){
        short[][] tmp=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        int totalShorts=0;
        try{
            int n=dis.readInt();
            tmp=new short[n][];
            for(int i=0;i<n;i++){
                byte k=dis.readByte();
                totalShorts+=k<<1;
                tmp[i]=new short[k<<1];
                for(int j=0;j<k;j++){
                    tmp[i][j<<1]=dis.readShort();
                    // Here the high byte is masked to 0 to 255 before shifting, while the low byte
                    // is added with its sign.
                    tmp[i][(j<<1)+1]=(short)(((dis.readByte()&0xFF)<<8)+dis.readByte());
                }
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        // For example, two rows of lengths 2 and 4 give 9 entries. comb[0..2] hold 3, 5 and 9,
        // each minus 10000, and the values sit at indices 3 to 8.
        short[] comb=new short[tmp.length+totalShorts+1];
        int numRows=tmp.length;
        int sum=0;
        for(int k=0;k<=numRows;k++){
            if(k==0) sum=tmp.length+1;
            else sum+=tmp[k-1].length;
            comb[k]=(short)(sum-10000);
        }
        int idx=numRows;
        for(int i=0;i<tmp.length;i++){
            for(int j=0;j<tmp[i].length;j++){
                idx++;
                comb[idx]=tmp[i][j];
            }
        }
        return comb;
    }

    /**
     * Format: an int row count, then for each row a byte count followed by that many shorts.
     */
    public static short[][] loadShortJagged(String s){
        short[][] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            int n=dis.readInt();
            out=new short[n][];
            for(int i=0;i<n;i++){
                byte k=dis.readByte();
                out[i]=new short[k];
                for(int j=0;j<k;j++){
                    out[i][j]=dis.readShort();
                }
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Same layout as loadShortJagged but with byte values. The counts are signed bytes, so a row
     * count above 127 reads as negative.
     */
    public static byte[][] loadByteJagged(String s){
        byte[][] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            int n=dis.readInt();
            out=new byte[n][];
            for(int i=0;i<n;i++){
                byte k=dis.readByte();
                out[i]=new byte[k];
                for(int j=0;j<k;j++){
                    out[i][j]=dis.readByte();
                }
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Allocates 15 slots per row, but each row's values are written straight after the previous
     * row's, not at a fixed stride of 15. Any unused slots at the end stay 0.
     */
    public static short[] loadFlatShortTable(String s){
        short[] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            int n=dis.readInt();
            out=new short[n*15];
            int idx=-1;
            for(int i=0;i<n;i++){
                byte k=dis.readByte();
                for(int j=0;j<k;j++){
                    out[++idx]=dis.readShort();
                }
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Three levels of byte counts: a byte for the outer count, a byte per middle array, and a byte
     * per inner array, followed by its values.
     */
    public static byte[][][] loadByteCube(String s){
        byte[][][] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            byte n=dis.readByte();
            out=new byte[n][][];
            for(int i=0;i<n;i++){
                byte m=dis.readByte();
                out[i]=new byte[m][];
                for(int j=0;j<m;j++){
                    byte k=dis.readByte();
                    out[i][j]=new byte[k];
                    for(int x=0;x<k;x++){
                        out[i][j][x]=dis.readByte();
                    }
                }
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * An int count n followed by n byte pairs, stored flat so that pair i sits at indices 2i and
     * 2i+1.
     */
    public static byte[] loadByteInterleaved(String s){
        byte[] out=null;
        InputStream is=openResource(s);
        DataInputStream dis=new DataInputStream(is);
        try{
            int n=dis.readInt();
            out=new byte[n<<1];
            for(int i=0;i<n;i++){
                out[i<<1]=dis.readByte();
                out[(i<<1)+1]=dis.readByte();
            }
            dis.close();
            is.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Class.getResourceAsStream resolves a path starting with "/" from the classpath root. It
     * returns null for a missing resource.
     */
    public static final InputStream openResource(String s){
        return new ResourceHolder().getClass().getResourceAsStream(s);
    }

    /**
     * Fills out completely from is; the stream ending first is an IOException.
     */
    public static void readFully(InputStream is,byte[] out) throws IOException{
        for(int off=0,n;off<out.length;off+=n){
            if((n=is.read(out,off,out.length-off))<0) throw new IOException("end of stream");
        }
    }

    /**
     * Sizes the buffer from available() and keeps reading until the buffer is full. The second
     * argument is not read.
     */
    public static final byte[] readResourceFully(String s,byte[] dummy) throws IOException{
        InputStream is=openResource(s);
        byte[] out=new byte[is.available()];
        for(int off=0;out.length-off!=0;){
            off+=is.read(out,off,out.length-off);
        }
        is.close();
        return out;
    }
}
