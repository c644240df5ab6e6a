/*
 * Runs health checks selected by category, id and level, and prints each executed check as part of
 * one "health-checks" object. The level is parsed first, and an invalid level ends the request
 * with a bad request error before any check is registered. The category decides which groups of
 * checks are registered into a fresh HealthCheckHelper. Execution then runs either every
 * registered check or only the one with the given id, at the parsed level.
 */
package com.obvavik.system;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.health.AIHealthChecks;
import com.obvavik.base.cache.CacheDiskSpaceCheck;
import com.obvavik.base.cache.CacheStatusCheck;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.base.logback.LogStorageCheck;
import com.obvavik.base.logback.LoggingErrorsCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.health.SecurityHealthChecks;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.mail.health.MailHealthChecks;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * This service runs the health checks and returns the results in JSON or XML.
 *
 * <h3>URI Parameters</h3>
 *
 * <ul class="df-table">
 * <li class="df-row"><div class="df-key">id</div>       <div class="df-value">The ID of the health check to
 *     execute</div></li>
 * <li class="df-row"><div class="df-key">category</div> <div class="df-value">The category of health check to
 *     execute</div></li>
 * <li class="df-row"><div class="df-key">level</div>    <div class="df-value">The type of health checks to execute</div></li>
 * </ul>
 *
 * <h3>Security</h3>
 *
 * <dl>
 *   <dt><strong>Permission</strong></dt><dd><code>AdminSystemCheck</code></dd>
 * </dl>
 *
 */
@Output(types={OutputType.JSON,OutputType.XML})
public final class RunHealthChecks implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The same admin check applies whatever category, id or level is requested.
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // A new helper is created per request, so registrations never carry over between calls.
    HealthCheckHelper service = new HealthCheckHelper();

    String category = req.getParameter("category", "");
    String id = req.getParameter("id", "");
    // The level defaults to "standard" and is case-insensitive, so "DEEP" and "Deep" both select
    // the deep level.
    String level = req.getParameter("level", "standard");

    HealthLevel healthLevel = toHealthLevel(level);
    if (healthLevel == null) {
      // Returning here means no output is written and no checks are registered.
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Level must be one of basic, standard or deep");
      return;
    }

    // Check what category needs to be executed
    if (category.isEmpty() || "ai".equals(category)) AIHealthChecks.registerAll(service, AIConfig.getInstance());
    // Each block is tested on its own, so an empty category registers all five groups, "mail"
    // registers only the mail checks, and an unknown value such as "disk" registers nothing.
    if (category.isEmpty() || "security".equals(category)) SecurityHealthChecks.registerAll(service);
    if (category.isEmpty() || "cache".equals(category)) {
      service.register(new CacheStatusCheck());
      service.register(new CacheDiskSpaceCheck());
    }
    if (category.isEmpty() || "logs".equals(category)) {
      service.register(LoggingErrorsCheck.fromContext());
      service.register(LogStorageCheck.fromSettings());
    }
    if (category.isEmpty() || "mail".equals(category)) {
      MailHealthChecks.register(service);
    }

    // A non-empty id is passed to execute together with the level; an empty id runs everything
    // registered at that level.
    List<HealthCheck> checks = id.isEmpty() ?
        service.execute(healthLevel) :
        service.execute(id, healthLevel);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("health-checks");
    out.startCollection("checks", OutputPrinter.CollectionOption.JSON_ONLY);
    // Each check writes its own result into the collection, in the order returned by execute.
    for (HealthCheck check : checks) {
      check.print(out);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  /**
   * Returns the level as an enum.
   *
   * @param level The parameter value
   *
   * @return The corresponding enum or <code>null</code> if the level is not valid.
   */
  private static @Nullable HealthLevel toHealthLevel(String level) {
    try {
      // Locale.ROOT keeps the uppercasing independent of the server locale, so "basic" always
      // becomes "BASIC". An unknown name makes valueOf throw IllegalArgumentException, which maps
      // to null.
      return HealthLevel.valueOf(level.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      // Gracefully ignore bad request parameter or value
      return null;
    }
  }

}
