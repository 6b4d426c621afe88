/*
 * Immutable holder for a sign-in outcome: a message and a throwable that may both be null, a
 * required status, and success and favorites flags. The constructor rejects a null status, so
 * equals and hashCode can call status methods without a null check. Equality accepts any
 * SignInResult and compares its accessor values. The nested Builder collects fields one at a time
 * and constructs the concrete AutoValue_SignInResult subclass once the required ones are present.
 */
package com.syvalio.discovery.model;

abstract class $AutoValue_SignInResult extends SignInResult {

  private final String message;
  private final String status;
  private final boolean isSuccess;
  private final boolean hasFavorites;
  private final Throwable throwable;

  $AutoValue_SignInResult(
      String message,
      String status,
      boolean isSuccess,
      boolean hasFavorites,
      Throwable throwable) {
    this.message = message;
    // status is the only reference field that must be non-null; passing null throws at once with
    // the message "Null status".
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.isSuccess = isSuccess;
    this.hasFavorites = hasFavorites;
    this.throwable = throwable;
  }

  @Override
  public String message() {
    return message;
  }

  @Override
  public String status() {
    return status;
  }

  @Override
  public boolean isSuccess() {
    return isSuccess;
  }

  @Override
  public boolean hasFavorites() {
    return hasFavorites;
  }

  @Override
  public Throwable throwable() {
    return throwable;
  }

  @Override
  public String toString() {
    return "SignInResult{"
        + "message=" + message
        + ", status=" + status
        + ", isSuccess=" + isSuccess
        + ", hasFavorites=" + hasFavorites
        + ", throwable=" + throwable
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparing through the SignInResult type and its accessors lets instances of other
    // SignInResult subclasses compare equal when all five values match.
    if (o instanceof SignInResult) {
      SignInResult that = (SignInResult) o;
      return ((this.message == null) ? (that.message() == null) : this.message.equals(that.message()))
           && (this.status.equals(that.status()))
           && (this.isSuccess == that.isSuccess())
           && (this.hasFavorites == that.hasFavorites())
           && ((this.throwable == null) ? (that.throwable() == null) : this.throwable.equals(that.throwable()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field is mixed in by multiplying by the prime 1000003 and XORing in the field's hash;
    // null contributes 0, and booleans use 1231 for true and 1237 for false, the same values as
    // Boolean.hashCode.
    h *= 1000003;
    h ^= (message == null) ? 0 : this.message.hashCode();
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= this.isSuccess ? 1231 : 1237;
    h *= 1000003;
    h ^= this.hasFavorites ? 1231 : 1237;
    h *= 1000003;
    h ^= (throwable == null) ? 0 : this.throwable.hashCode();
    return h;
  }

  static final class Builder extends SignInResult.Builder {
    private String message;
    private String status;
    /**
     * The boxed Boolean lets build tell an unset flag (null) apart from an explicit false.
     */
    private Boolean isSuccess;
    private Boolean hasFavorites;
    private Throwable throwable;
    @Override
    public final SignInResult.Builder message(String message) {
      this.message = message;
      return this;
    }
    @Override
    public final SignInResult.Builder status(String status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    public final SignInResult.Builder isSuccess(boolean isSuccess) {
      this.isSuccess = isSuccess;
      return this;
    }
    @Override
    public final SignInResult.Builder hasFavorites(boolean hasFavorites) {
      this.hasFavorites = hasFavorites;
      return this;
    }
    @Override
    public final SignInResult.Builder throwable(Throwable throwable) {
      this.throwable = throwable;
      return this;
    }
    @Override
    public final SignInResult build() {
      // The name of each unset required property is appended in turn; e.g. a builder given only
      // isSuccess fails with "Missing required properties: status hasFavorites". message and
      // throwable are never required.
      String missing = "";
      if (this.status == null) {
        missing += " status";
      }
      if (this.isSuccess == null) {
        missing += " isSuccess";
      }
      if (this.hasFavorites == null) {
        missing += " hasFavorites";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SignInResult(
          this.message,
          this.status,
          this.isSuccess,
          this.hasFavorites,
          this.throwable);
    }
  }

}
