/*
 * Holds a numeric product code for a MenuElement and turns a byte array of digits into text.
 * setCode parses the code, and for codes of 20000 or more asks ImageManager for the matching
 * image, requesting resource 0 from the owning form's host when ensureImage returns false.
 * formatCode is independent of code: it renders each digits element as three decimal characters
 * and appends a fixed "000".
 */
package unnamed;

public final class ProductCode {
    public short code;
    public byte[] digits;
    private final MenuElement owner;

    public ProductCode(MenuElement owner) {
        this.owner = owner;
        // -1 marks that no code has been set yet.
        this.code = -1;
    }

    public final void setCode(String str) {
        // Short.parseShort throws NumberFormatException for non-numeric text or values outside
        // -32768 to 32767, leaving code unchanged and no image requested.
        this.code = Short.parseShort(str);
        // Codes of 20000 and above need an image. If ensureImage returns false, the host requests
        // resource 0 with the raw string.
        if (this.code >= 20000 && !ImageManager.getInstance().ensureImage(this.code)) {
            BaseCanvas host = this.owner.getForm().host;
            host.requestResource((byte)0, str);
        }
    }

    public final String formatCode() {
        if (this.digits == null) {
            return null;
        } else {
            String result = "";

            int i;
            String part;
            // Every element before the second-to-last contributes hundreds, tens and units
            // characters; a byte of 57 gives "0", "5" and "7".
            for(i = 0; i < this.digits.length - 2; ++i) {
                part = String.valueOf(result);
                result = String.valueOf(part) + String.valueOf(this.digits[i] / 100);
                part = String.valueOf(result);
                result = String.valueOf(part) + String.valueOf(this.digits[i] % 100 / 10);
                part = String.valueOf(result);
                result = String.valueOf(part) + String.valueOf(this.digits[i] % 10);
            }

            String prefix = String.valueOf(result);
            // The second-to-last element is rendered the same way and the last element is never
            // read, so digits needs at least two elements or the index goes out of bounds.
            result = String.valueOf(prefix) + String.valueOf(this.digits[this.digits.length - 2] % 10000 / 100);
            prefix = String.valueOf(result);
            result = String.valueOf(prefix) + String.valueOf(this.digits[this.digits.length - 2] % 10000 % 100 / 10);
            prefix = String.valueOf(result);
            result = String.valueOf(prefix) + String.valueOf(this.digits[this.digits.length - 2] % 10000 % 10);
            prefix = String.valueOf(result);
            result = String.valueOf(prefix) + String.valueOf("000");
            return result;
        }
    }
}
