package androidx.databinding;

/**
 * What the data-binding compiler generates for this app: DataBindingUtil's mapper, which lists
 * the app module's mapper (that one lists the library's and the base adapters' mappers).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.syrolix.classicboy.DataBinderMapperImpl());
  }
}
