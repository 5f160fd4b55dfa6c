/*
 * Empty FileProvider subclass; every content-URI behavior comes from FileProvider itself.
 */
package ai.peldaria.shenai_sdk;

import androidx.core.content.FileProvider;

public final class ShenaiDocumentFileProvider extends FileProvider {}
