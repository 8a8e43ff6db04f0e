/*
 * Mutable holder for one Result. The no-arg and int constructors store nothing, so setResult or
 * the T constructor must run before getResult, which casts to T unchecked.
 */
package api.parcel;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Result;

public class ResultHolder<T extends Result> {
  public Result result;

  public ResultHolder(){}

  @NonNull
  public T getResult(){
    return (T) result;
  }

  public void setResult(@NonNull T result){
    this.result = result;
  }

  public ResultHolder(@NonNull T result){
    this.result = result;
  }

  public ResultHolder(int i){}
}
