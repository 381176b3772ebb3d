/*
 * Builds the intent that class screens read, with a Clazz extra stored under "class". The extra's
 * grade and name come from the server state's class for the given id, and its course from teacher
 * 1's first class. classIntent also calls logIn, so every test that uses it starts with a stored
 * teacher.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.app.Activity;
import android.content.Intent;

import com.veldavio.familyforteacher.AppTest;
import com.veldavio.familyforteacher.bean.Clazz;

import org.robolectric.RuntimeEnvironment;

import stubserver.State;
import stubserver.StubServer;

/** Base of the class screens' tests: the screen's intent as MyClassFragment builds it, for 张丽 (logged in). */
abstract class ClassTest extends AppTest {

    /**
     * The course is taken from teacher 1's first class whatever classId is passed, so any class
     * gets the same course.
     */
    static Intent classIntent(Class<? extends Activity> screen, int classId) {
        logIn("13800000001");
        State.Clazz k = StubServer.state().clazz(classId);
        Clazz clazz = new Clazz();
        clazz.setClassId(classId);
        clazz.setGradeId(k.gradeId);
        clazz.setClassName(k.className);
        clazz.setCourse(StubServer.state().teacher(1).classList.get(0).course);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("class", clazz);
    }
}
