package fantasy.survival.game.rpg.resources;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static final int darkz_icon_push = 2131099769;
    private drawable() {
    }
  }

  public static final class raw {
    public static final int notification = 2131427328;
    private raw() {
    }
  }
}
