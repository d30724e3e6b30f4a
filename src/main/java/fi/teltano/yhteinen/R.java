package fi.teltano.yhteinen;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int metsa = 2130837508;

    public static int oranssi = 2130837511;

    public static int tumma = 2130837512;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_tutka = 2130968582;

    public static int ic_tutka = 2130968583;
  }

  public static final class style {
    private style() {}

    public static int Theme_Seuranta = 2131427337;

    public static int Theme_Seuranta_Tumma = 2131427338;
  }

  public static final class xml {
    private xml() {}

    public static int ei_varmuuskopiota = 2131558400;
  }
}
