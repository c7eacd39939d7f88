/*
 * Transforms applied to each line an OutputBuffer receives: returning a string passes it on,
 * possibly changed, and returning null drops the line and stops the later filters.
 */
package talbetia.output;

public interface LineFilter {

    String filter(String s);
    
    public static final class Dispose implements LineFilter {

        @Override
        public String filter(String s) {
            return null;           
        }
    }
    
    
    public static final class RegExpAcceptFilter implements LineFilter {
        private final String regexp;

        public RegExpAcceptFilter(String regexp) {
            this.regexp = regexp;
        }
        
        @Override
        public String filter(String s) {
            // String.matches must match the whole line, not just part of it.
            return s.matches(regexp) ? s : null;
        }
    }
}
