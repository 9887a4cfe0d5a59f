/*
 * Request manager that hands out GlideRequest builders instead of plain RequestBuilders. as() is
 * the single constructor call site. The other overrides call the inherited method and cast, which
 * relies on those inherited methods building their requests through as(). setRequestOptions keeps
 * the stored default options as a GlideOptions.
 */
package com.valdafen.android.runtheworld;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * The {@link com.bumptech.glide.request.RequestOptions} and {@link GlideOptions} application module
 * equivalent to {@link com.bumptech.glide.RequestManager} that augments the base {@link
 * com.bumptech.glide.RequestManager} API with any new or updated methods from {@link
 * GlideOptions}.
 */
public class GlideRequests extends RequestManager {

  public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode) {
    super(glide, lifecycle, treeNode);
  }

  @NonNull
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(
      @NonNull Class<ResourceType> resourceType) {
    // The builder is tied to this manager and its glide field, so every request created through
    // as() belongs to this manager.
    return new GlideRequest<>(glide, this, resourceType);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<File> downloadOnly() {
    return (GlideRequest<File>) super.downloadOnly();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<File> download(@Nullable Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  /**
   * Wraps plain {@link RequestOptions} in {@link GlideOptions} before storing them.
   */
  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    // An incoming GlideOptions is stored as it is. Any other RequestOptions is copied into a new
    // GlideOptions through apply, so the stored default keeps all its settings.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
