public class PageState extends CounterSet  {
    private int  pages = 0;
    private int  index = 0;
    private PacketState cache = null;

    public PageState() {
          pages = 0;
          index = 0;
          cache = null;
          cache = new PacketState();
      }

    public final int getPages() {
        return pages;
    }

    public final int getIndex() {
          return index;
      }

    public final PacketState getCache() {
        return cache;
    }

    public final void setPages(int i) {
        pages = i;
    }

    public final void setIndex(int i) {
        index = i;
    }

    public void reset() {
          super.reset();
          pages = 0;
          index = 0;
          cache.reset();
      }
  }
