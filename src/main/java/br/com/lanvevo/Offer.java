/*
 * Holds one captured ride offer, with its fare, distance, duration and rating, plus derived
 * per-kilometre and per-hour rates.
 */
package br.com.lanvevo;

public final class Offer {
  public final String platform;
  public final String source;
  public final double fare;
  public final double km;
  public final double minutes;
  public final double rating;
  public final boolean complete;
  public final boolean hasStops;
  public final long capturedAt;
  public final String identityKey;

  public Offer(String platform, String source, double fare, double km, double minutes, double rating, boolean complete) {
    this(platform, source, fare, km, minutes, rating, complete, false);
  }

  public Offer(String platform, String source, double fare, double km, double minutes, double rating, boolean complete, boolean hasStops) {
    // The default identity key joins platform, fare, km and minutes with "|", so offers with those
    // same values share a key whatever their source or rating.
    this(platform, source, fare, km, minutes, rating, complete, hasStops, platform + "|" + fare + "|" + km + "|" + minutes);
  }

  public Offer(String platform, String source, double fare, double km, double minutes, double rating, boolean complete, boolean hasStops, String identityKey) {
    this.platform = platform;
    this.source = source;
    this.fare = fare;
    this.km = km;
    this.minutes = minutes;
    this.rating = rating;
    this.complete = complete;
    this.hasStops = hasStops;
    // Capture time is taken when the object is built, not passed in.
    this.capturedAt = System.currentTimeMillis();
    this.identityKey = identityKey;
  }

  public double perKm() {
    // NaN for incomplete offers or a non-positive distance; for example fare 20 over 8 km gives
    // 2.5.
    return complete && km > 0 ? fare / km : Double.NaN;
  }

  public double perHour() {
    // Converts minutes to hours: fare 30 over 45 minutes gives 30 * 60 / 45 = 40 per hour.
    return complete && minutes > 0 ? fare * 60 / minutes : Double.NaN;
  }

  public String fingerprint() {
    // Unlike the default identity key, this also includes rating, complete and hasStops, and still
    // ignores source and capturedAt.
    return platform + "|" + fare + "|" + km + "|" + minutes + "|" + rating + "|" + complete + "|" + hasStops;
  }
}
