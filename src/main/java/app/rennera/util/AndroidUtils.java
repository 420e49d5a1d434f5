/*
 * Collects static helpers for an Android app that embeds a Flutter engine. They cover window and
 * display queries, manifest metadata read into an EngineConfig (with a network-security XML
 * resource turned into JSON), version and JSON conversion, reflection and exception helpers, and
 * bitmap and HEIF orientation fixes. The playback helpers share state through static fields of
 * RenneraPlaybackService: active, currentEpoch, pendingState, pendingEpoch, current and the
 * registry of pending starts. updatePlaybackState and stopPlayback require the main looper.
 * stopPlayback and failSession advance the epoch before failSessionsById completes the matching
 * pending starts with an error.
 */
package app.rennera.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.rennera.rennera_platform.RenneraPlaybackService;

import compat.LegacyWindowHelper;
import compat.RoundedCornerInfo;
import compat.Sdk29Helper;
import compat.Sdk30Helper;
import compat.Sdk31Helper;
import compat.Sdk34Helper;
import compat.Sdk35Helper;
import compat.Sdk36Helper;
import compat.SystemBarsHelper;
import compat.WindowMetricsHolder;

import config.EngineConfig;

import app.coroutine.context.ContextElement;
import app.coroutine.context.ContextOperation;
import app.coroutine.context.ElementContext;
import app.coroutine.context.EmptyContext;

import engine.EngineMetadata;
import engine.FlutterEngine;

import errors.Errors;

import image.HeifImageInfo;

import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import layout.WindowDimensions;

import app.media.MediaPlaybackInfo;
import app.media.PendingStart;

import metrics.WindowMetricsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import platform.ApiLevelCache;

import sync.AcquireRequest;
import sync.QueueNode;
import sync.QueueSynchronizer;

import throwables.SuppressedMethodCache;

import version.SemanticVersion;

/**
 * Combines static utilities with abstract instance hooks over QueueSynchronizer and QueueNode that
 * each concrete subclass supplies.
 */
public abstract class AndroidUtils {
   public static long lastSessionId;
   public static Method invokeMethod;
   public static Method getterMethod;
   public static Method setterMethod;

   /**
    * These abstract members have no body here, so their behavior, and any thread-safety they give,
    * is defined by each subclass.
    */
   public abstract void setCancellable(boolean value);

   public abstract boolean tryAcquire(QueueSynchronizer synchronizer, AcquireRequest request);

   public abstract void insertAfter(QueueNode node, QueueNode next);

   public abstract boolean compareAndSetNext(QueueSynchronizer synchronizer, QueueNode expect, QueueNode update);

   public abstract boolean compareAndSet(QueueSynchronizer synchronizer, Object expect, Object update);

   public abstract Object takeResult();

   public abstract void handleUncaught(QueueNode node, Thread thread);

   public abstract void setBlocking(boolean value);

   public abstract AndroidUtils withCallback(String name, Function1 callback);

   /**
    * Peels ContextWrapper layers recursively until an Activity is found. It returns null for a
    * null context and for a chain that ends in a context that is neither an Activity nor a
    * wrapper.
    */
   public static Activity findActivity(Context context) {
      if (context == null) {
         return null;
      } else if (context instanceof Activity) {
         return (Activity)context;
      } else {
         return context instanceof ContextWrapper ? findActivity(((ContextWrapper)context).getBaseContext()) : null;
      }
   }

   /**
    * Returns null below API 31 or when the display has no rounded corner at that position.
    * Otherwise it copies the position, radius and center into a RoundedCornerInfo.
    */
   public static RoundedCornerInfo getRoundedCornerInfo(Display display, int corner) {
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= 31) {
         RoundedCorner roundedCorner = display.getRoundedCorner(corner);
         if (roundedCorner != null) {
            int position = roundedCorner.getPosition();
            int mappedPosition;
            // Platform positions 0 to 3 map to themselves. Any other value throws
            // IllegalArgumentException instead of falling back to a default corner.
            if (position != 0) {
               if (position != 1) {
                  if (position != 2) {
                     if (position != 3) {
                        position = roundedCorner.getPosition();
                        StringBuilder message = new StringBuilder();
                        String prefix = "Invalid position: ";
                        message.append(prefix);
                        message.append(position);
                        throw new IllegalArgumentException(message.toString());
                     }

                     mappedPosition = 3;
                  } else {
                     mappedPosition = 2;
                  }
               } else {
                  mappedPosition = 1;
               }
            } else {
               mappedPosition = 0;
            }

            int radius = roundedCorner.getRadius();
            Point center = roundedCorner.getCenter();
            return new RoundedCornerInfo(mappedPosition, radius, center);
         }
      }

      return null;
   }

   /**
    * Returns the check's Boolean result and logs the description when it is false. A
    * ClassNotFoundException or NoSuchMethodException escaping the check is logged with its own
    * prefix and also yields false. Any other exception propagates to the caller.
    */
   public static final boolean guardReflection(String description, Function0 check) {
      try {
         // The check may throw these reflectively without declaring them.
         if (false) {
            throw (ClassNotFoundException) null;
         }
         if (false) {
            throw (NoSuchMethodException) null;
         }
         // The cast unboxes the result, so a check that returns null throws NullPointerException,
         // which is not caught here.
         boolean result = (Boolean)check.invoke();
         if (!result) {
            Log.e("ReflectionGuard", description);
         }

         return result;
      } catch (ClassNotFoundException e) {
         Log.e("ReflectionGuard", "ClassNotFound: ".concat(description));
      } catch (NoSuchMethodException e) {
         Log.e("ReflectionGuard", "NoSuchMethod: ".concat(description));
      }

      return false;
   }

   /**
    * Compares only the first prefix.length bytes. A null prefix or a prefix longer than data gives
    * false, and an empty prefix gives true. data itself must not be null.
    */
   public static boolean bytesStartWith(byte[] data, byte[] prefix) {
      if (prefix != null && data.length >= prefix.length) {
         int length = prefix.length;

         for(int index = 0; index < length; ++index) {
            if (data[index] != prefix[index]) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * API 35 and API 30 and above delegate to SystemBarsHelper. Older versions edit the decor
    * view's legacy visibility bits directly.
    */
   public static void setSystemUiHidden(Window window, boolean enabled) {
      if (Build.VERSION.SDK_INT >= 35) {
         SystemBarsHelper.applyApi35(window, enabled);
      } else if (Build.VERSION.SDK_INT >= 30) {
         SystemBarsHelper.applyApi30(window, enabled);
      } else {
         View decorView = window.getDecorView();
         int visibility = decorView.getSystemUiVisibility();
         if (enabled) {
            // -1793 is the bitwise complement of 1792. The enabled branch therefore clears exactly
            // the three bits (0x700) that the other branch sets, and all other visibility flags
            // keep their values.
            visibility &= -1793;
         } else {
            visibility |= 1792;
         }

         decorView.setSystemUiVisibility(visibility);
      }
   }

   /**
    * Defaults to false when the key is absent or the application has no metadata bundle.
    */
   public static boolean isContentSizingEnabled(Context context) {
      Context applicationContext = context.getApplicationContext();
      BaseBundle metaData;
      try {
         // A missing package is logged and reads as false.
         metaData = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
      } catch (PackageManager.NameNotFoundException e) {
         Log.e("ContentSizingFlag", "Could not get metadata", e);
         metaData = null;
      }

      if (metaData != null) {
         return metaData.getBoolean("io.flutter.embedding.android.EnableContentSizing", false);
      } else {
         return false;
      }
   }

   /**
    * Keeps at most the first 127 chars. A 200-char title becomes its first 127, and a title of 127
    * or fewer is returned as the same object.
    */
   public static String truncateTitle(String title) {
      if (title.length() <= 127) {
         return title;
      } else {
         title = title.substring(0, 127);
         return title;
      }
   }

   /**
    * Builds EngineConfig from manifest metadata. Engine and app values each prefer a primary key
    * over a fallback, the network policy comes from an XML resource, and plugin auto-registration
    * defaults to true. A missing package is wrapped in RuntimeException instead of being logged.
    */
   public static EngineConfig loadEngineConfig(Context context) {
      ApplicationInfo applicationInfo;
      try {
         applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
         throw new RuntimeException(e);
      }

      BaseBundle metaData = applicationInfo.metaData;
      String engineValue;
      // Without a metadata bundle engineValue stays null. Otherwise the fallback key is read only
      // when the primary key is absent or not a string.
      if (metaData == null) {
         engineValue = null;
      } else {
         String primary = metaData.getString(EngineMetadata.PRIMARY_ENGINE.key, null);
         engineValue = primary;
         if (primary == null) {
            engineValue = metaData.getString(EngineMetadata.FALLBACK_ENGINE.key);
         }
      }

      metaData = applicationInfo.metaData;
      if (metaData != null) {
         metaData.getString(EngineMetadata.PROBE.key, null);
      }

      metaData = applicationInfo.metaData;
      if (metaData != null) {
         metaData.getString(EngineMetadata.PROBE_ALT.key, null);
      }

      metaData = applicationInfo.metaData;
      String appValue;
      if (metaData == null) {
         appValue = null;
      } else {
         String primary = metaData.getString(EngineMetadata.PRIMARY_APP.key, null);
         appValue = primary;
         if (primary == null) {
            appValue = metaData.getString(EngineMetadata.FALLBACK_APP.key);
         }
      }

      // networkPolicy stays null unless the metadata names a positive resource id and the whole
      // XML parses. A parse error midway discards the domains already collected, because the
      // assignment comes only after the loop.
      String networkPolicy = null;
      metaData = applicationInfo.metaData;
      if (metaData != null) {
         int policyResource = metaData.getInt("io.flutter.network-policy", 0);
         if (policyResource > 0) {
            JSONArray domains = new JSONArray();

            try (XmlResourceParser parser = context.getResources().getXml(policyResource)) {
               // Moves off START_DOCUMENT so the loop below starts from the first real event.
               parser.next();

               // Only top-level domain-config tags start a parse here, because nested ones are
               // consumed by the recursive call.
               for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                  if (eventType == XmlPullParser.START_TAG && parser.getName().equals("domain-config")) {
                     parseDomainConfig(parser, domains, false);
                  }
               }

               // Yields a JSON array of [domain, includeSubdomains, cleartextPermitted] triples,
               // for example [["example.com",true,false]].
               networkPolicy = domains.toString();
            } catch (IOException | XmlPullParserException e) {
               // An unreadable policy leaves the network policy unset.
            }
         }
      }

      String nativeLibraryDir = applicationInfo.nativeLibraryDir;
      metaData = applicationInfo.metaData;
      boolean autoRegister;
      if (metaData != null) {
         // Defaults to true both when the key is missing and when there is no metadata bundle at
         // all.
         autoRegister = metaData.getBoolean("io.flutter.automatically-register-plugins", true);
      } else {
         autoRegister = true;
      }

      return new EngineConfig(engineValue, appValue, networkPolicy, nativeLibraryDir, autoRegister);
   }

   /**
    * Accepts only major.minor.patch with an optional -suffix, because the minor and patch groups
    * are not optional in the pattern. "1.2.3-beta" gives (1, 2, 3, "beta") and "1.2.3" gives an
    * empty suffix, while "1.2", null and blank input give null. A component beyond int range
    * throws NumberFormatException.
    */
   public static SemanticVersion parseVersion(String version) {
      if (version != null && !StringsKt.isBlank(version)) {
         Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version);
         if (matcher.matches()) {
            String group = matcher.group(1);
            if (group != null) {
               int major = Integer.parseInt(group);
               group = matcher.group(2);
               if (group != null) {
                  int minor = Integer.parseInt(group);
                  group = matcher.group(3);
                  if (group != null) {
                     int patch = Integer.parseInt(group);
                     if (matcher.group(4) != null) {
                        group = matcher.group(4);
                     } else {
                        group = "";
                     }

                     return new SemanticVersion(major, minor, patch, Objects.requireNonNull(group));
                  }
               }
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Expects the parser on a domain-config start tag. It appends one triple per domain child and
    * recurses into nested domain-config children, passing down this element's cleartext value. It
    * returns at the first END_TAG seen at this level, which is the element's own end tag, because
    * every child's end tag is consumed inside its branch.
    */
   public static void parseDomainConfig(XmlResourceParser parser, JSONArray domains, boolean inheritedCleartext) throws IOException, XmlPullParserException {
      // The attribute falls back to the inherited value, so a top-level call with false leaves
      // cleartext off unless the element sets it.
      boolean cleartextPermitted = parser.getAttributeBooleanValue(null, "cleartextTrafficPermitted", inheritedCleartext);

      while(true) {
         // Events that are neither start nor end tags, such as whitespace text between elements,
         // are passed over.
         int eventType = parser.next();
         if (eventType != XmlPullParser.START_TAG) {
            if (eventType == XmlPullParser.END_TAG) {
               break;
            }
         } else if (parser.getName().equals("domain")) {
            boolean includeSubdomains = parser.getAttributeBooleanValue(null, "includeSubdomains", false);
            // A domain must hold exactly one text node followed by its end tag. An empty <domain/>
            // yields END_TAG here instead of TEXT and goes to Errors.throwIllegalState.
            parser.next();
            if (parser.getEventType() != XmlPullParser.TEXT) {
               Errors.throwIllegalState("Expected text");
               break;
            }

            // Surrounding whitespace inside the tag is removed, so "  example.com\n" is stored as
            // "example.com".
            String domain = parser.getText().trim();
            JSONArray entry = new JSONArray();
            entry.put(domain);
            entry.put(includeSubdomains);
            entry.put(cleartextPermitted);
            domains.put(entry);
            parser.next();
            if (parser.getEventType() != XmlPullParser.END_TAG) {
               Errors.throwIllegalState("Expected end of domain tag");
               break;
            }
         } else if (parser.getName().equals("domain-config")) {
            // The recursive call consumes through the child's end tag, so this loop resumes at the
            // following sibling with its own cleartext value unchanged.
            parseDomainConfig(parser, domains, cleartextPermitted);
         } else {
            // Skip the unknown element up to its end tag.
            String name = parser.getName();

            for(eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG || parser.getName() != name; eventType = parser.next()) {
            }
         }
      }

   }

   /**
    * Removes every pending start tagged with this epoch from the registry, then invokes each one's
    * completion with the error. Matches are copied first so the registry is never modified while
    * its entry set is being iterated. All removals finish before any completion runs, so a
    * callback already sees its batch gone.
    */
   public static void failSessionsById(long epoch, Exception error) {
      LinkedHashMap registry = RenneraPlaybackService.registry;
      LinkedHashMap matching = new LinkedHashMap<>();

      for (Map.Entry entry : (Set<Map.Entry>) registry.entrySet()) {
         if (((PendingStart)entry.getValue()).epoch == epoch) {
            matching.put(entry.getKey(), entry.getValue());
         }
      }

      Iterator keys = matching.keySet().iterator();

      while(keys.hasNext()) {
         // Keys are read as Number and reboxed as Integer, so removal only works when the registry
         // keys are Integers.
         int id = ((Number)keys.next()).intValue();
         RenneraPlaybackService.registry.remove(Integer.valueOf(id));
      }

      Iterator values = matching.values().iterator();

      while(values.hasNext()) {
         ((PendingStart)values.next()).completion.invoke(error);
      }

   }

   /**
    * Widens an int[] element by element into a new long[], returns a long[] as the same object,
    * and returns null for any other value, including null. For example, int[]{1, 2} becomes
    * long[]{1L, 2L}.
    */
   public static long[] toLongArray(Serializable value) {
      if (value instanceof int[]) {
         int[] ints = (int[])value;
         long[] longs = new long[ints.length];
         int length = ints.length;

         for(int index = 0; index < length; ++index) {
            longs[index] = (long)ints[index];
         }

         return longs;
      } else {
         return value instanceof long[] ? (long[])value : null;
      }
   }

   /**
    * Ends the live session only when it is active on this epoch, by clearing active and advancing
    * currentEpoch. Pending state tagged for this epoch is dropped. A stale epoch leaves the live
    * session alone but still fails its own pending starts.
    */
   public static void failSession(long epoch, Exception error) {
      if (RenneraPlaybackService.active && RenneraPlaybackService.currentEpoch == epoch) {
         RenneraPlaybackService.active = false;
         RenneraPlaybackService.currentEpoch += 1L;
      }

      if (RenneraPlaybackService.pendingEpoch == epoch) {
         RenneraPlaybackService.pendingState = null;
      }

      failSessionsById(epoch, error);
   }

   /**
    * Maps a primitive class to its wrapper by switching on the name's hash and confirming with
    * equals, because different strings can share a hash. int gives Integer.class, void gives
    * Void.class, and a non-primitive such as String.class is returned unchanged.
    */
   public static final Class boxedClass(ClassBasedDeclarationContainer type) {
      Class javaClass = type.getJClass();
      if (!javaClass.isPrimitive()) {
         return javaClass;
      } else {
         String name = javaClass.getName();
         switch(name.hashCode()) {
         case -1325958191:
            if (name.equals("double")) {
               return Double.class;
            }
            break;
         case 104431:
            if (name.equals("int")) {
               return Integer.class;
            }
            break;
         case 3039496:
            if (name.equals("byte")) {
               return Byte.class;
            }
            break;
         case 3052374:
            if (name.equals("char")) {
               return Character.class;
            }
            break;
         case 3327612:
            if (name.equals("long")) {
               return Long.class;
            }
            break;
         case 3625364:
            if (name.equals("void")) {
               return Void.class;
            }
            break;
         case 64711720:
            if (name.equals("boolean")) {
               return Boolean.class;
            }
            break;
         case 97526364:
            if (name.equals("float")) {
               return Float.class;
            }
            break;
         case 109413500:
            if (name.equals("short")) {
               return Short.class;
            }
         }

         return javaClass;
      }
   }

   /**
    * Compares the declared return type with equals and applies no boxing, so a method returning
    * primitive int matches only the primitive class, not Integer.class.
    */
   public static boolean returnTypeMatches(Method method, ClassBasedDeclarationContainer type) {
      Class javaClass = type.getJClass();
      return method.getReturnType().equals(javaClass);
   }

   /**
    * An empty other returns context as the same object. Otherwise other's elements are folded onto
    * context through ContextOperation(1).
    */
   public static ElementContext combineContexts(ElementContext context, ElementContext other) {
      if (other == EmptyContext.INSTANCE) {
         return context;
      } else {
         return (ElementContext)other.fold(context, new ContextOperation(1));
      }
   }

   /**
    * ContextElement is passed where an ElementContext is expected, so the element itself serves as
    * the starting context for the fold.
    */
   public static ElementContext mergeContext(ContextElement element, ElementContext context) {
      return combineContexts(element, context);
   }

   /**
    * Ignores a null closeable. With no cause, a close failure propagates. With a cause, any
    * Throwable from close is attached to cause as suppressed and swallowed, so the original
    * failure stays the primary one.
    */
   public static final void closeWithSuppressed(Closeable closeable, Throwable cause) throws IOException {
      if (closeable != null) {
         if (cause == null) {
            closeable.close();
         } else {
            try {
               closeable.close();
            } catch (Throwable closeError) {
               addSuppressed(cause, closeError);
            }
         }
      }
   }

   /**
    * Passes only when 0 <= fromIndex <= toIndex <= size. Bounds are checked before ordering, so
    * (5, 3, 10) throws IllegalArgumentException, while (-1, -2, 10) throws
    * IndexOutOfBoundsException.
    */
   public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
      if (fromIndex >= 0 && toIndex <= size) {
         if (fromIndex > toIndex) {
            StringBuilder message = new StringBuilder();
            message.append("fromIndex: ");
            message.append(fromIndex);
            message.append(" > toIndex: ");
            message.append(toIndex);
            throw new IllegalArgumentException(message.toString());
         }
      } else {
         StringBuilder message = new StringBuilder();
         message.append("fromIndex: ");
         message.append(fromIndex);
         message.append(", toIndex: ");
         message.append(toIndex);
         message.append(", size: ");
         message.append(size);
         throw new IndexOutOfBoundsException(message.toString());
      }
   }

   /**
    * Clamps into [minimum, maximum], so coerceIn(9, 1, 6) is 6 and coerceIn(0, 1, 6) is 1. An
    * inverted range throws before the value is examined.
    */
   public static int coerceIn(int value, int minimum, int maximum) {
      if (minimum > maximum) {
         throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum
                 + " is less than minimum " + minimum + ".");
      }
      if (value < minimum) {
         return minimum;
      }
      if (value > maximum) {
         return maximum;
      }
      return value;
   }

   /**
    * Maps a single-bit flag to its bit position: 1 gives 0, 2 gives 1, 64 gives 6 and 512 gives 9.
    * Zero, combined flags such as 3, and larger powers such as 1024 all throw
    * IllegalArgumentException.
    */
   public static int flagToIndex(int type) {
      if (type != 1) {
         if (type != 2) {
            if (type != 4) {
               if (type != 8) {
                  if (type != 16) {
                     if (type != 32) {
                        if (type != 64) {
                           if (type != 128) {
                              if (type != 256) {
                                 if (type == 512) {
                                    return 9;
                                 } else {
                                    StringBuilder message = new StringBuilder();
                                    message.append("type needs to be >= FIRST and <= LAST, type=");
                                    message.append(type);
                                    throw new IllegalArgumentException(message.toString());
                                 }
                              } else {
                                 return 8;
                              }
                           } else {
                              return 7;
                           }
                        } else {
                           return 6;
                        }
                     } else {
                        return 5;
                     }
                  } else {
                     return 4;
                  }
               } else {
                  return 3;
               }
            } else {
               return 2;
            }
         } else {
            return 1;
         }
      } else {
         return 0;
      }
   }

   /**
    * Does nothing when target and suppressed are the same object. When a cached API level below
    * KITKAT is known, it uses the cached reflective Method and silently skips if that Method is
    * null. A null cached level takes the direct addSuppressed path. Any failure, including
    * InvocationTargetException, is rethrown unchecked.
    */
   public static void addSuppressed(Throwable target, Throwable suppressed) {
      try {
         if (target != suppressed) {
            Integer apiLevel = ApiLevelCache.apiLevel;
            if (apiLevel != null && apiLevel.intValue() < Build.VERSION_CODES.KITKAT) {
               Method method = SuppressedMethodCache.method;
               if (method != null) {
                  method.invoke(target, suppressed);
                  return;
               }
            } else {
               target.addSuppressed(suppressed);
            }
         }
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Uses the first track whose MIME type starts with image/ and ignores later tracks. All three
    * fields of info are written together at the end, so an exception raised while reading is
    * logged and leaves info unchanged.
    */
   public static void readHeifRotation(HeifImageInfo info, MediaExtractor extractor) {
      try {
         int trackCount = extractor.getTrackCount();
         int rotation = 0;
         for (int track = 0; track < trackCount; track++) {
            MediaFormat format = extractor.getTrackFormat(track);
            String mime = format.getString("mime");
            if (mime != null && mime.startsWith("image/")) {
               // Rotation stays 0 when the track has no rotation key.
               if (format.containsKey("rotation-degrees")) {
                  rotation = format.getInteger("rotation-degrees");
               }
               // Starts from swapped raw values so only unrotated images swap back. Raw 4000 by
               // 3000 at rotation 90 yields width 3000 and height 4000, while at rotation 0 it
               // stays 4000 by 3000.
               int width = info.rawHeight;
               int height = info.rawWidth;
               // Unrotated images keep their raw dimensions; 90 and 270 degrees swap them.
               if (rotation != 90 && rotation != 270) {
                  int swap = height;
                  height = width;
                  width = swap;
               }
               info.width = width;
               info.height = height;
               info.rotation = rotation;
               return;
            }
         }
      } catch (Exception e) {
         Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e);
      }
   }

   /**
    * Finds registerWith(FlutterEngine) reflectively and invokes it as a static method. A missing
    * method and an exception thrown by a plugin during registration are both logged and not
    * propagated.
    */
   public static void registerGeneratedPlugins(FlutterEngine engine) {
      try {
         Class[] parameterTypes = {FlutterEngine.class};
         GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", parameterTypes).invoke(null, engine);
      } catch (Exception e) {
         Log.e("GeneratedPluginsRegister",
                 "Tried to automatically register plugins with FlutterEngine (" + engine
                 + ") but could not find or invoke the GeneratedPluginRegistrant.");
         Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
      }
   }

   /**
    * Must run on the main looper, or Errors.throwIllegalState is called. Builds a
    * MediaPlaybackInfo from the map, or null when active is not TRUE, and stores it as
    * pendingState. It pushes that state to the running service only when the service is
    * foreground, active and on the current epoch.
    */
   public static void updatePlaybackState(Map map) {
      if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
         MediaPlaybackInfo defaultInfo = MediaPlaybackInfo.EMPTY;
         MediaPlaybackInfo info;
         // Only Boolean.TRUE counts, so a missing key, false or the string "true" all give null
         // info.
         if (!Intrinsics.areEqual(map.get("active"), Boolean.TRUE)) {
            info = null;
         } else {
            Object durationValue = map.get("durationMs");
            Number durationNumber = durationValue instanceof Number ? (Number)durationValue : null;
            long durationMs;
            if (durationNumber != null) {
               long rawDuration = durationNumber.longValue();
               // Negative or non-numeric durations become 0, which keeps durationMs at or above
               // zero for the clamp below.
               durationMs = rawDuration < 0L ? 0L : rawDuration;
            } else {
               durationMs = 0L;
            }

            Object phaseValue = map.get("phase");
            String phase = phaseValue instanceof String ? (String)phaseValue : null;
            // A missing, non-string or unrecognized phase becomes preparing, so only three phase
            // values ever reach MediaPlaybackInfo.
            if (phase == null || !phase.equals("playing") && !phase.equals("scheduled") && !phase.equals("preparing")) {
               phase = "preparing";
            }

            // Position is read only while playing, and every other phase reports 0.
            long positionMs = 0L;
            if (phase.equals("playing")) {
               Object positionValue = map.get("positionMs");
               Number positionNumber = positionValue instanceof Number ? (Number)positionValue : null;
               long rawPosition = positionNumber != null ? positionNumber.longValue() : 0L;
               if (0L > durationMs) {
                  throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + durationMs
                          + " is less than minimum 0.");
               }
               // Clamps position to [0, durationMs]: 9000 with a duration of 5000 gives 5000, and
               // -10 stays 0.
               if (rawPosition >= 0L) {
                  positionMs = rawPosition > durationMs ? durationMs : rawPosition;
               }
            }

            Object taskValue = map.get("taskId");
            String taskId = taskValue instanceof String ? (String)taskValue : null;

            Object titleValue = map.get("title");
            String title = titleValue instanceof String ? (String)titleValue : null;
            String displayTitle;
            if (title != null) {
               // Trim whitespace and space characters from both ends.
               int end = title.length() - 1;
               int start = 0;
               boolean startFound = false;
               // Walks start forward past leading blanks, then walks end backward past trailing
               // blanks. An all-blank title ends with start one past end, which gives an empty
               // string.
               while (start <= end) {
                  char ch = title.charAt(!startFound ? start : end);
                  boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
                  if (!startFound) {
                     if (!blank) {
                        startFound = true;
                        continue;
                     }
                     start++;
                     continue;
                  }
                  if (!blank) {
                     break;
                  }
                  end--;
               }
               String trimmed = title.subSequence(start, end + 1).toString();
               // An empty trimmed title falls through to the fixed default title. A non-empty one
               // is cut to at most 512 chars.
               if (trimmed.length() <= 0) {
                  trimmed = null;
               }
               if (trimmed != null) {
                  displayTitle = StringsKt.take(trimmed, 512);
               } else {
                  displayTitle = "\u548c\u9e23 \u00b7 \u540c\u6b65\u64ad\u653e";
               }
            } else {
               displayTitle = "\u548c\u9e23 \u00b7 \u540c\u6b65\u64ad\u653e";
            }

            Object countValue = map.get("deviceCount");
            Number countNumber = countValue instanceof Number ? (Number)countValue : null;
            // A missing count defaults to 1, and every count is clamped to 1..6, so 10 becomes 6
            // and 0 becomes 1.
            int deviceCount = coerceIn(countNumber != null ? countNumber.intValue() : 1, 1, 6);
            boolean isMaster = Intrinsics.areEqual(map.get("isMaster"), Boolean.TRUE);
            boolean outputSuppressed = Intrinsics.areEqual(map.get("outputSuppressed"), Boolean.TRUE);
            info = new MediaPlaybackInfo(taskId, displayTitle, phase, durationMs, positionMs, deviceCount, isMaster, outputSuppressed);
         }

         RenneraPlaybackService.pendingState = info;
         // While active, the state is tagged with currentEpoch. Otherwise it is tagged with
         // currentEpoch + 1, so stopPlayback for the current epoch keeps it.
         RenneraPlaybackService.pendingEpoch = RenneraPlaybackService.active
                 ? RenneraPlaybackService.currentEpoch : RenneraPlaybackService.currentEpoch + 1L;
         RenneraPlaybackService current = RenneraPlaybackService.current;
         if (current != null && current.foreground && RenneraPlaybackService.active) {
            long epoch = current.epoch;
            // Rechecks the service's epoch and identity so a stale instance is not touched. shown
            // is non-null only when the pending state carries this epoch.
            if (epoch == RenneraPlaybackService.currentEpoch && RenneraPlaybackService.current == current) {
               MediaPlaybackInfo shown = null;
               if (RenneraPlaybackService.pendingEpoch == epoch) {
                  shown = RenneraPlaybackService.pendingState;
               }
               current.updateSession(shown);
               // Posting under the same fixed id replaces the earlier notification instead of
               // adding another.
               current.getSystemService(NotificationManager.class).notify(19786, current.buildNotification(shown));
            }
         }
         return;
      }
      Errors.throwIllegalState("Check failed.");
   }

   /**
    * Recursively converts values into forms JSONObject and JSONArray accept. null becomes
    * JSONObject.NULL, collections and arrays become JSONArray, and maps become JSONObject. Boxed
    * primitives, strings and existing JSON values pass through, and other java.* objects become
    * their toString. Anything else, or any exception during conversion, yields null.
    */
   public static Object toJsonValue(Object value) {
      if (value == null) {
         return JSONObject.NULL;
      }
      if (value instanceof JSONArray) {
         return value;
      }
      if (value instanceof JSONObject) {
         return value;
      }
      if (value.equals(JSONObject.NULL)) {
         return value;
      }
      try {
         if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection)value) {
               array.put(toJsonValue(item));
            }
            return array;
         }
         if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int index = 0; index < length; index++) {
               array.put(toJsonValue(Array.get(value, index)));
            }
            return array;
         }
         if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map)value).entrySet()) {
               // Keys are cast to String, so a map with a non-String key throws here and the catch
               // below turns the whole map into null. An enclosing container still converts and
               // puts that null in its place.
               object.put((String)entry.getKey(), toJsonValue(entry.getValue()));
            }
            return object;
         }
         if (value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Double
                 || value instanceof Float || value instanceof Integer || value instanceof Long || value instanceof Short) {
            return value;
         }
         if (value instanceof String) {
            return value;
         }
         // A java.util.Date, for example, becomes its string form, while an object of a class
         // outside java.* falls through to null.
         if (value.getClass().getPackage().getName().startsWith("java.")) {
            return value.toString();
         }
      } catch (Exception e) {
         // Values that cannot be converted become null.
      }
      return null;
   }

   /**
    * An InvocationTargetException means the invoked method itself threw. Its cause is rethrown
    * directly when it is a RuntimeException and wrapped in RuntimeException otherwise. Any other
    * reflection error is only logged at verbose level.
    */
   public static void handleReflectionFailure(String methodName, Exception error) {
      if (error instanceof InvocationTargetException) {
         Throwable cause = error.getCause();
         if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
         }
         throw new RuntimeException(cause);
      }
      Log.v("Trace", "Unable to call " + methodName + " via reflection", error);
   }

   /**
    * Main looper only. Records the epoch being stopped, advances currentEpoch if a session was
    * active, and clears pending state tagged at or before that epoch. It detaches the service's
    * session when it belongs to that epoch, stops the service, and fails pending starts for that
    * epoch with an IllegalStateException.
    */
   public static void stopPlayback(Context context) {
      if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
         long epoch = RenneraPlaybackService.currentEpoch;
         if (RenneraPlaybackService.active) {
            RenneraPlaybackService.currentEpoch += 1L;
         }

         RenneraPlaybackService.active = false;
         // A pendingEpoch above the stopped one was queued for a later session and is kept, so
         // stopping epoch 4 keeps state tagged 5.
         if (RenneraPlaybackService.pendingEpoch <= epoch) {
            RenneraPlaybackService.pendingState = null;
         }

         RenneraPlaybackService current = RenneraPlaybackService.current;
         if (current != null) {
            // A service instance tagged with another epoch is left alone, so it does not lose a
            // session it still owns.
            if (current.epoch != epoch) {
               current = null;
            }

            if (current != null) {
               current.updateSession(null);
            }
         }

         Intent intent = new Intent(context, RenneraPlaybackService.class);
         context.stopService(intent);
         failSessionsById(epoch, new IllegalStateException("播放已结束"));
      } else {
         Errors.throwIllegalState("Check failed.");
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast erases to Throwable, so checked exceptions escape without a throws
      // clause. The RuntimeException return type lets callers write throw rethrow(e) to end
      // control flow.
      throw (T) thrown;
   }

   /**
    * Does nothing when the context has no Activity. Takes the maximum window bounds (WindowManager
    * metrics on API 30 and above, the display's real size from the origin below that) and sends
    * width, height and density to the engine. Any Throwable is rethrown unchecked.
    */
   public static void updateDisplayMetrics(Context context, FlutterEngine engine) {
      try {
         Context activity = findActivity(context);
         if (activity != null) {
            int defaultSize = WindowDimensions.defaultSize;
            int sdk = Build.VERSION.SDK_INT;
            Rect bounds;
            if (sdk >= 30) {
               bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
            } else {
               Object windowService = activity.getSystemService("window");
               Display defaultDisplay = ((WindowManager)windowService).getDefaultDisplay();
               Point size = new Point();
               defaultDisplay.getRealSize(size);
               bounds = new Rect(0, 0, size.x, size.y);
            }

            WindowMetricsHolder windowMetrics;
            if (sdk >= 30) {
               if (sdk < 30) {
                  throw new Exception("Incompatible SDK version");
               }
               windowMetrics = WindowMetricsProvider.DEFAULT.compute(activity);
            } else {
               windowMetrics = (sdk >= 36 ? new Sdk36Helper()
                       : sdk >= 35 ? new Sdk35Helper()
                       : sdk >= 34 ? new Sdk34Helper()
                       : sdk >= 31 ? new Sdk31Helper()
                       : sdk >= 30 ? new Sdk30Helper()
                       : sdk >= 29 ? new Sdk29Helper() : new LegacyWindowHelper()).createMetrics();
            }

            int left = bounds.left;
            int top = bounds.top;
            int right = bounds.right;
            int bottom = bounds.bottom;
            // An inverted rect goes to Errors.throwIllegalArgumentWithDetails instead of being
            // measured, for example left 100 with right 50.
            if (left <= right) {
               if (top <= bottom) {
                  float width = new Rect(left, top, right, bottom).width();
                  float height = new Rect(left, top, right, bottom).height();
                  float density = context.getResources().getDisplayMetrics().density;
                  // Width and height are raw pixels and density is passed separately, so a 1080 by
                  // 2400 window at density 2.75 is sent as those three numbers.
                  engine.jni.updateDisplayMetrics(0, width, height, density);
                  return;
               }
               Errors.throwIllegalArgumentWithDetails("top must be less than or equal to bottom, top: ", top, ", bottom: ", bottom);
               return;
            }
            Errors.throwIllegalArgumentWithDetails("Left must be less than or equal to right, left: ", left, ", right: ", right);
         }
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Handles only the mirrored orientations. 1, 3, 6 and 8 return the input untouched, unknown
    * values are logged and returned as is, and a null bitmap returns null.
    */
   public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
      if (bitmap == null) {
         return bitmap;
      }
      switch (orientation) {
         case 1:
         case 3:
         case 6:
         case 8:
            return bitmap;
         case 2:
         case 4:
         case 5:
         case 7: {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            if (orientation == 2) {
               // Scaling by -1 about the center mirrors in place, mapping x to width - x, so the
               // result keeps the source's size. Orientations 2 and 7 flip horizontally, and 4 and
               // 5 flip vertically.
               matrix.setScale(-1.0F, 1.0F, (float)width / 2.0F, (float)height / 2.0F);
            } else if (orientation == 7) {
               matrix.setScale(-1.0F, 1.0F, (float)width / 2.0F, (float)height / 2.0F);
            } else if (orientation == 4) {
               matrix.setScale(1.0F, -1.0F, (float)width / 2.0F, (float)height / 2.0F);
            } else if (orientation == 5) {
               matrix.setScale(1.0F, -1.0F, (float)width / 2.0F, (float)height / 2.0F);
            } else {
               return bitmap;
            }

            // When createBitmap returns a new bitmap the source is recycled, so callers must not
            // use the passed bitmap afterward. If it returns the same object, that object comes
            // back without being recycled.
            Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            if (flipped != bitmap) {
               bitmap.recycle();
            }

            return flipped;
         }
         default:
            Log.e("ImageUtils", "Unknown EXIF orientation: " + orientation);
            return bitmap;
      }
   }
}
