// Stand-in for the help-centre SDK's FaqPresenterHost (the SDK is not served by any registry),
// written from FaqFlowFragment and its screens: what the FAQ screens ask of the presenter.
package com.helpshift.support.contracts;

public interface FaqPresenterHost {
    void openSection(String sectionPublishId);

    void openQuestion(String questionPublishId);

    void search(String query);
}
