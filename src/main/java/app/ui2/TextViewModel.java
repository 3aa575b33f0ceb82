package app.ui2;

import app.util.SingleEventLiveData;

import b.r.y;

public class TextViewModel extends y {
    /**
     * Final, so observers registered on this object stay attached for the model's lifetime.
     */
    public final SingleEventLiveData<String> text = new SingleEventLiveData<>();

    public SingleEventLiveData<String> getText() {
        return text;
    }

    public void setText(String text){
        this.text.m(text);
    }

    public void postText(String text){
        this.text.l(text);
    }


}
