/**
 * Escapes and unescapes strings in %XX and %uXXXX form with two static methods, and urlDecode
 * reverses what urlEncode produces. Apart from them, each instance holds a position and three
 * flags, which only its own simple methods set.
 */
public final class UrlCodec {
	
	 /**
	  * Letters and digits pass through. Other chars below 0x100 become %XX, with a leading zero
	  * under 0x10 (space gives %20, '\n' gives %0a). Higher chars become %u plus four hex digits,
	  * with a leading zero under 0x1000 (U+4E2D gives %u4e2d, U+0E3F gives %u0e3f).
	  * Hex is lowercase, and capacity 6 per char fits the longest escape.
	  */
	 public static final String urlEncode(String s) {
	        final StringBuffer buffer = new StringBuffer();
	        buffer.ensureCapacity(s.length() * 6);
	        for (int i = 0; i < s.length(); ++i) {
	            char c = s.charAt(i);
	            if (!Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c)) {
	                if (c < '\u0100') {
	                    buffer.append("%");
	                    if (c < '\u0010') {
	                        buffer.append("0");
	                    }
	                    buffer.append(Integer.toString(c, 16));
	                }
	                else {
	                    buffer.append("%u");
	                    if (c < '\u1000') {
	                        buffer.append("0");
	                    }
	                    buffer.append(Integer.toString(c, 16));
	                }
	            }
	            else {
	                buffer.append(c);
	            }
	        }
	        return buffer.toString();
	    }
	    
	    public static final String urlDecode(String s) {
	        final StringBuffer buffer = new StringBuffer();
	        buffer.ensureCapacity(s.length());
	        int i = 0;
	        while (i < s.length()) {
	            // Copies plain text up to the next '%' in one run, then decodes one escape per
	            // pass. A 'u' after the '%' means four hex digits and 6 chars consumed; otherwise
	            // two hex digits and 3 chars. For example, "a%20b%u4e2d" gives a, a space, b and
	            // U+4E2D.
	            int percent = s.indexOf("%", i);
	            if (percent == i) {
	                String hex;
	                int n;
	                // A '%' too close to the end makes charAt or substring throw
	                // StringIndexOutOfBoundsException, and non-hex digits make parseInt throw
	                // NumberFormatException.
	                if (s.charAt(percent + 1) == 'u') {
	                    hex = s.substring(percent + 2, percent + 6);
	                    n = 6;
	                }
	                else {
	                    hex = s.substring(percent + 1, percent + 3);
	                    n = 3;
	                }
	                buffer.append((char)Integer.parseInt(hex, 16));
	                i = percent + n;
	            }
	            else if (percent == -1) {
	                buffer.append(s.substring(i));
	                i = s.length();
	            }
	            else {
	                buffer.append(s.substring(i, percent));
	                i = percent;
	            }
	        }
	        return buffer.toString();
	    }
    
    /**
     * Only the instance methods below read or write these fields; the static codec never touches
     * them.
     */
    public boolean active;
    public boolean ready;
    public boolean inSubway;
    
    public int left;
    public int top;

    public UrlCodec(final int x, final int y) {
        this.left = x;
        this.top = y;
    }

    public UrlCodec() {
    }

    public final void enterSubway() {
        // Prints a console message before setting inSubway, and no method here clears the flag.
        System.out.println("转入地铁.....");
        this.inSubway = true;
    }

    /**
     * activate and deactivate always set active and ready together.
     */
    public final void activate() {
        this.active = true;
        this.ready = true;
    }

    public final void deactivate() {
        this.active = false;
        this.ready = false;
    }
}
